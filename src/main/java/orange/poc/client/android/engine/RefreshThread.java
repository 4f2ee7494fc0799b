package orange.poc.client.android.engine;

/**
 * 在后台重新加载并刷新
 */
final class RefreshThread extends Thread {
    private PoCEngineImpl service;

    RefreshThread(PoCEngineImpl service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.groupSubscriber.startRefresh();
        service.refreshSession();
    }
}
