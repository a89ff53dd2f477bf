/*
 * Replacement for a styled toast library that no registry serves, handing on to
 * android.widget.Toast. t() shows its text in the text colour (f) on the colour given to c;
 * the colours given to d, e and g belong to toast kinds this app never shows.
 */
package d.a.a;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

public class d_2 {

    private static int background = Color.DKGRAY;
    private static int textColor = Color.WHITE;

    public static class a_2 {

        private static final a_2 CONFIG = new a_2();

        private int background = Color.DKGRAY;
        private int textColor = Color.WHITE;

        public static a_2 b() {
            return CONFIG;
        }

        public a_2 c(int color) {
            background = color;
            return this;
        }

        public a_2 d(int color) {
            return this;
        }

        public a_2 e(int color) {
            return this;
        }

        public a_2 g(int color) {
            return this;
        }

        public a_2 f(int color) {
            textColor = color;
            return this;
        }

        public void a() {
            d_2.background = background;
            d_2.textColor = textColor;
        }
    }

    public static Toast t(Context context, CharSequence text, int duration, boolean withIcon) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(textColor);
        view.setBackgroundColor(background);
        view.setPadding(32, 16, 32, 16);
        if (withIcon) {
            view.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_dialog_info, 0, 0, 0);
        }
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(duration);
        return toast;
    }
}
