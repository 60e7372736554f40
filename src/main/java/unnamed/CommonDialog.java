/*
 * Wraps AlertDialog.Builder. The Builder keeps each setting in a field until show builds and opens
 * the dialog in one chained call. Each button gets its own Index listener, which passes the
 * button's position, not the platform's button code, to the caller's single listener. setButtons
 * must be called before show.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The bundle's dialog. The style is an AlertDialog theme (3 = AlertDialog.THEME_HOLO_LIGHT); of
 * the two button labels, the first reports which = 0 and the second which = 1.
 */
public class CommonDialog {
    public static class Builder {
        private final Activity activity;
        private boolean cancelable = true;
        private String title;
        private String message;
        /**
         * 0 unless setStyle is called. AlertDialog.Builder then falls back to the activity theme's
         * default alert dialog theme.
         */
        private int style;
        private String[] buttons;
        private DialogInterface.OnClickListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setStyle(int style) {
            this.style = style;
            return this;
        }

        public Builder setButtons(String[] buttons, DialogInterface.OnClickListener listener) {
            this.buttons = buttons;
            this.listener = listener;
            return this;
        }

        /**
         * buttons must hold at least two labels; a null or shorter array throws here. Label 0
         * becomes the negative button and label 1 the positive one. Further labels are ignored.
         */
        public AlertDialog show() {
            return new AlertDialog.Builder(activity, style).setCancelable(cancelable).setTitle(title).setMessage(message)
                    .setNegativeButton(buttons[0], new Index(0)).setPositiveButton(buttons[1], new Index(1)).show();
        }

        /**
         * The platform reports the negative and positive buttons as BUTTON_NEGATIVE (-2) and
         * BUTTON_POSITIVE (-1). This class drops that code and reports its stored position
         * instead: a click on buttons[1] reaches the listener as which = 1.
         */
        private class Index implements DialogInterface.OnClickListener {
            private final int which;

            Index(int which) {
                this.which = which;
            }

            @Override
            public void onClick(DialogInterface dialog, int button) {
                // The listener is read at click time, so a null listener from setButtons throws
                // only when a button is pressed.
                listener.onClick(dialog, which);
            }
        }
    }
}
