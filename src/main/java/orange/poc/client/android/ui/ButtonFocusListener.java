/*
 * Mirrors a view's focus into a StatusButton. The focused flag is set first, so refreshLevel,
 * called next, runs after the state is updated.
 */
package orange.poc.client.android.ui;

import android.view.View;

final class ButtonFocusListener implements View.OnFocusChangeListener {

    private StatusButton button;

    ButtonFocusListener(StatusButton button) {
        this.button = button;
    }

    @Override
    public final void onFocusChange(View view, boolean isFocused) {
        this.button.focused = isFocused;
        this.button.refreshLevel();
    }
}
