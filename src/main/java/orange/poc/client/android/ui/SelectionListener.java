package orange.poc.client.android.ui;

interface SelectionListener {
	/**
	 * 当选中项改变的时候触发此回调方法
	 * @param value 选中项
	 * @param selected 是否选中
	 */
	public void onSelectionChanged(Object value, boolean selected);	
}
