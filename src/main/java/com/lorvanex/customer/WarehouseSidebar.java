/*
 * Builds and shows a menu dialog pinned to the top-left edge of MainActivity. It has an orange
 * header with logo, title and close button, a scrolling list of section buttons, and a footer.
 * Views and colours come from MainActivity helpers, so only a MainActivity host gets a menu.
 * Choosing a row dismisses the dialog and passes the row's title to main.show.
 */
package com.lorvanex.customer;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class WarehouseSidebar {
    static void open(Activity host) {
        // Guards the cast and helper calls below; any other host gets no menu and no error.
        if (!(host instanceof MainActivity)) return;
        MainActivity main = (MainActivity) host;
        Dialog dialog = new Dialog(main);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout shell = main.col();
        shell.setBackgroundColor(0xffffffff);

        LinearLayout head = main.col();
        head.setPadding(main.dp(24), main.dp(28), main.dp(20), main.dp(24));
        head.setBackgroundColor(main.orange);
        LinearLayout brand = main.col();
        brand.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView logo = new ImageView(main);
        // The launcher icon is looked up by name at run time; getIdentifier returns 0 when no
        // drawable of that name exists.
        logo.setImageResource(main.getResources().getIdentifier("ic_launcher", "drawable", main.getPackageName()));
        logo.setContentDescription("Lorvanex logo");
        brand.addView(logo, new LinearLayout.LayoutParams(main.dp(68), main.dp(68)));
        brand.addView(main.text("LORVANEX", 24, 0xffffffff, true));
        brand.addView(main.text("Your cargo. Closer.", 14, 0xffffffff, false));
        head.addView(brand, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ImageButton close = new ImageButton(main);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setContentDescription("Close menu");
        close.setColorFilter(0xffffffff);
        close.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(main.dp(52), main.dp(52));
        // END gravity in the vertical header places the close button at the trailing edge below
        // the brand block.
        closeLp.gravity = Gravity.END;
        head.addView(close, closeLp);
        close.setOnClickListener(v -> dialog.dismiss());
        shell.addView(head);

        ScrollView scroll = new ScrollView(main);
        LinearLayout menu = main.col();
        menu.setPadding(main.dp(18), main.dp(16), main.dp(18), main.dp(24));
        scroll.addView(menu);
        // Height 0 with weight 1 makes the list scroll in the space between header and footer, so
        // the footer stays visible.
        shell.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // The first element of each pair is the row label and also the key passed to main.show.
        String[][] items = {
            {"My parcels", "Sign in, shipments & reviews"}, {"Track", "Track a shipment"}, {"Saved", "Saved tracking numbers"},
            {"Estimate", "Calculate shipping costs"}, {"Contact", "Warehouse addresses & contacts"}, {"Reviews", "Customer comments"},
            {"Complaint", "Send a complaint"}, {"Staff", "Load scanning & receipts"}
        };
        // Paired with items by index, so both arrays must keep the same length and order; a
        // shorter icons array would throw ArrayIndexOutOfBoundsException.
        String[] icons = {"♥", "⌖", "♡", "▤", "⌂", "★", "⚑", "▦"};
        for (int i = 0; i < items.length; i++) {
            String[] item = items[i];
            Button row = main.button(icons[i] + "   " + item[0], false);
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            row.setTextColor(main.ink);
            row.setPadding(main.dp(8), 0, main.dp(12), 0);
            row.setBackgroundColor(Color.TRANSPARENT);
            // Removing the state list animator drops the default button elevation and press
            // shadow, so rows look flat.
            row.setStateListAnimator(null);
            menu.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, main.dp(58)));
            main.gap(menu, 4);
            // item is captured per iteration, so each row passes its own title; the menu is
            // dismissed before show is called.
            row.setOnClickListener(v -> { dialog.dismiss(); main.show(item[0]); });
        }

        TextView foot = main.text("Lorvanex Cargo & Logistics · 2.8", 12, main.muted, false);
        foot.setPadding(main.dp(24), main.dp(12), main.dp(12), main.dp(20));
        shell.addView(foot);
        dialog.setContentView(shell);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.TOP | Gravity.START;
            // For example, if main.dp(340) is 1020 and main.dp(40) is 120 on a 1080-pixel-wide
            // display, min(1020, 960) gives 960, leaving a dimmed strip visible beside the menu.
            lp.width = Math.min(main.dp(340), main.getResources().getDisplayMetrics().widthPixels - main.dp(40));
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            // Half-strength dimming darkens the activity behind the menu.
            lp.dimAmount = 0.50f;
            window.setAttributes(lp);
        }
        dialog.show();
        // Size is applied again after show so the dialog's default width does not win; keep this
        // formula equal to the one above.
        if (window != null) window.setLayout(Math.min(main.dp(340), main.getResources().getDisplayMetrics().widthPixels - main.dp(40)), WindowManager.LayoutParams.MATCH_PARENT);
    }
}
