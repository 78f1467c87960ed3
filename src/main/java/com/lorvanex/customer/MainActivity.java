/*
 * Builds every screen of the app in code inside one activity. show() rebuilds the whole view tree
 * for a named page, adds the shared header and bottom tabs, and hands the scrolling content column
 * to one page builder. The Track page validates a number and fetches the shipment JSON on the
 * network executor. If the reply is still the latest request, it goes into shipment and render()
 * draws it. token links these steps: show() and load() both bump it, and a reply whose number no
 * longer matches is dropped. Saved numbers, their last seen status and update flags live in the
 * activity's private preferences.
 */
package com.lorvanex.customer;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the current page name, the last tracking number and the last fetched shipment as fields,
 * so page builders, load() and the state Bundle all read the same values. Views such as content,
 * results and tracking are replaced on every show().
 */
public class MainActivity extends Activity {
    /** The cargo API's address: the system property lorvanex.api, else the production host. */
    static final String API = System.getProperty("lorvanex.api", "https://cargo-api.example/api.php");
    /**
     * orange, green and accent hold the same value, so changing one does not recolour the
     * others. page defaults to "My parcels", which is also the screen shown on first launch.
     */
    final int ink = 0xff4b4b4b, muted = 0xff777777, orange = 0xffed6c22, paper = 0xfffafafa, green = 0xffed6c22, accent = 0xffed6c22; private ScrollView scroller; private EditText tracking; private Button trackButton; private LinearLayout content, results; private JSONObject shipment; private String page = "My parcels", last = "";
    /**
     * Runs tracking requests one at a time off the main thread; onDestroy stops it.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * token is a request counter bumped by show() and load(), so a tracking reply can tell whether
     * the screen has moved on since it was sent; request holds the latest submitted tracking task.
     */
    private int token; private Future<?> request;
    /**
     * One instance is passed to every NativeCustomer this activity creates, so they all share it.
     */
    final CustomerApi customerApi = new CustomerApi();
    /**
     * Set only while the My parcels or Reviews page is showing; show() clears it before building
     * any page.
     */
    NativeCustomer customerScreen;
    /** The Staff page's route switch: checked is the Dar es Salaam route (TZ), unchecked China (CN). */
    Switch routeSwitch;
    /**
     * A second single-thread executor for NativeCustomer screens, kept apart from network so their
     * tasks never share a queue with tracking requests.
     */
    final ExecutorService customerNetwork = Executors.newSingleThreadExecutor();

    LinearLayout col() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * Converts density-independent pixels to whole pixels, rounding to nearest: 16 at density 2.75
     * gives 44.0 + 0.5, truncated to 44.
     */
    int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * Solid rounded background; radius is given in dp and converted here, so callers pass values
     * such as 18, not pixels.
     */
    GradientDrawable bg(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    /**
     * Adds an empty spacer h dp tall, which is how every page stacks vertical space between views.
     */
    void gap(LinearLayout l, int h) { View s = new View(this); l.addView(s, new LinearLayout.LayoutParams(1, dp(h))); }
    /**
     * setTextSize takes sp by default, so the size scales with the user's font setting; lines get
     * 2 dp of extra spacing.
     */
    TextView text(String value, int sp, int color, boolean bold) { TextView t = new TextView(this); t.setText(value); t.setTextSize(sp); t.setTextColor(color); t.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL)); t.setLineSpacing(dp(2), 1f); return t; }
    /**
     * Primary buttons get white text on orange, others ink on a pale fill; the ripple is drawn
     * over the rounded background and the minimum height is 52 dp.
     */
    Button button(String value, boolean primary) { Button b = new Button(this); b.setText(value); b.setAllCaps(false); b.setTextSize(15); b.setTextColor(primary ? 0xffffffff : ink); b.setMinHeight(dp(52)); b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22000000), bg(primary ? orange : 0xffeef1ff, 18), null)); return b; }

    /**
     * Restores page, last and shipment from the Bundle before drawing, so recreation returns to
     * the same page. A shipment string that fails to parse is dropped, and the Track page then
     * shows the form without a result card.
     */
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(orange); getWindow().setNavigationBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        if (b != null) {
            page = b.getString("page", "My parcels");
            last = b.getString("last", "");
            try {
                if (b.getString("shipment") != null) shipment = new JSONObject(b.getString("shipment"));
            } catch (Exception ignored) {}
        }
        show(page);
    }

    /**
     * Once the Track form has been built, the typed text is saved rather than last, so an entry
     * that was never searched survives. The shipment is stored as its JSON string and parsed again
     * in onCreate.
     */
    @Override public void onSaveInstanceState(Bundle out) {
        out.putString("page", page); out.putString("last", tracking == null ? last : tracking.getText().toString());
        if (shipment != null) out.putString("shipment", shipment.toString());
        super.onSaveInstanceState(out);
    }

    /**
     * shutdownNow discards queued tasks without running them and interrupts the one in progress,
     * for both executors.
     */
    @Override protected void onDestroy() { network.shutdownNow(); customerNetwork.shutdownNow(); super.onDestroy(); }

    /**
     * Rebuilds the whole screen for one page. Bumping token first makes any tracking reply still
     * in flight ignore itself. The page string picks the builder: Warehouses and Contact share
     * one, Track adds the hero banner first, and any unmatched name, such as Support, falls
     * through to supportPage().
     */
    void show(String active) {
        token++; customerScreen = null; page = active;
        // setContentView replaces the old tree, so scroller and content are reassigned below
        // before any page builder writes into them.
        LinearLayout root = col(); root.setBackgroundColor(paper); setContentView(root);
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(22), dp(17), dp(22), dp(14)); header.setBackgroundColor(orange);
        Button menu = button("☰", false); menu.setTextSize(22); menu.setPadding(0, 0, 0, 0); menu.setBackgroundColor(0x00000000); menu.setTextColor(0xffffffff);
        header.addView(menu, new LinearLayout.LayoutParams(dp(44), dp(44))); menu.setOnClickListener(v -> WarehouseSidebar.open(this));
        header.addView(text("LORVANEX", 20, 0xffffffff, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Shortcut back to the My parcels page, present in the header of every page.
        TextView parcelsButton = text("My parcels", 14, 0xffffffff, true); parcelsButton.setPadding(dp(10), dp(7), dp(10), dp(7)); parcelsButton.setBackground(bg(0x22ed6c22, 20)); parcelsButton.setVisibility(View.VISIBLE); header.addView(parcelsButton); parcelsButton.setOnClickListener(v -> show("My parcels"));
        View headerSpace = new View(this); headerSpace.setVisibility(View.GONE); root.addView(headerSpace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        root.addView(header);
        // Indeterminate bar shown only while the page fades in; the end action at the bottom of
        // this method hides it.
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); progress.setIndeterminateTintList(ColorStateList.valueOf(orange));
        root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));
        // Zero height with weight 1 makes the scroller fill all the space left between the header
        // and the bottom tabs.
        scroller = new ScrollView(this); scroller.setFillViewport(true); scroller.setClipToPadding(false); root.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        content = col(); content.setPadding(dp(16), dp(20), dp(16), dp(22)); scroller.addView(content);

        // Reviews builds its NativeCustomer inline and calls reviews(), while My parcels goes
        // through accountPage(), which calls start().
        if (active.equals("Track")) { hero(); trackPage(); } else if (active.equals("My parcels")) accountPage(); else if (active.equals("Saved")) savedPage(); else if (active.equals("Estimate")) estimatePage(); else if (active.equals("Warehouses") || active.equals("Contact")) warehousesPage(); else if (active.equals("Complaint")) complaintPage(); else if (active.equals("Reviews")) { customerScreen = new NativeCustomer(this, content, customerApi, customerNetwork); customerScreen.reviews(); } else if (active.equals("Staff")) staffPage(); else supportPage();

        LinearLayout nav = new LinearLayout(this); nav.setGravity(Gravity.CENTER); nav.setPadding(dp(10), dp(8), dp(10), dp(10)); nav.setBackgroundColor(0xffffffff); nav.setElevation(dp(10));
        // labels and NavigationIcon figures are matched by index and must keep the same length.
        String[] labels = {"Track", "My parcels", "Saved", "Estimate", "Contact"}; int[] icons = {0, 4, 1, 2, 3};
        // One tab per label. The tab whose label equals active gets the filled icon, a bold orange
        // label and ", selected" in its content description. Pages such as Staff, Complaint or
        // Support leave no tab selected.
        for (int i = 0; i < labels.length; i++) {
            String item = labels[i]; boolean selected = item.equals(active); LinearLayout tab = col(); tab.setGravity(Gravity.CENTER); tab.setPadding(0, dp(3), 0, 0);
            LinearLayout icon = new LinearLayout(this); icon.setGravity(Gravity.CENTER); icon.setBackground(selected ? bg(orange, 18) : bg(0x22ed6c22, 18)); icon.addView(new NavigationIcon(this, icons[i], selected ? 0xffffffff : muted), new LinearLayout.LayoutParams(dp(24), dp(24))); tab.addView(icon, new LinearLayout.LayoutParams(dp(44), dp(32)));
            TextView tabLabel = text(item, 10, selected ? orange : muted, selected); tabLabel.setGravity(Gravity.CENTER); tab.addView(tabLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(18))); tab.setContentDescription(item + (selected ? ", selected" : "")); tab.setOnClickListener(v -> show(item)); nav.addView(tab, new LinearLayout.LayoutParams(0, dp(58), 1));
        }
        root.addView(nav);
        // Fades the page content in over 220 ms and hides the top progress bar when the fade ends.
        content.setAlpha(0f); content.animate().alpha(1f).setDuration(220).withEndAction(() -> progress.setVisibility(View.GONE)).start();
    }

    /**
     * Hands the content column to a new NativeCustomer, stored in customerScreen, and starts it.
     */
    void accountPage() {
        customerScreen = new NativeCustomer(this, content, customerApi, customerNetwork);
        customerScreen.start();
    }

    /**
     * Opens the Track page for a given number and fetches it. show() must run first: it builds the
     * tracking field, which trackPage prefills from last, and the results column that load()
     * clears and refills. Clearing shipment keeps trackPage from drawing the previous card before
     * the reply arrives.
     */
    void openCustomerTracking(String trackingNumber) { last = trackingNumber; shipment = null; show("Track"); load(); }

    /**
     * Three fixed warehouse cards, all with call buttons; the third passes an empty email, so
     * warehouse() leaves out its email line and button.
     */
    void warehousesPage() { content.addView(text("Our warehouses", 28, ink, true)); gap(content, 8); content.addView(text("Addresses and contacts for your cargo journey.", 14, muted, false)); gap(content, 18); warehouse("China · Foshan", "Li Ming", "No. 1 Sample Industrial Road, Example District", new String[]{"+86 100 0000 0001", "+86 100 0000 0002"}, "agent@warehouse.example", true); warehouse("Zambia · Lusaka", "Mr. Sam Doe", "2 Sample Road, Example Area", new String[]{"+260900000002", "+260900000003"}, "office@mail.example", true); warehouse("Tanzania · Dar es Salaam", "Lorvanex Tanzania", "3 Sample Street, Example Market", new String[]{"+255700000001", "+255700000002"}, "", true); }
    /**
     * Only a city starting with "China" gets the picture, looked up by resource name at run time.
     * Each phone gets selectable text and, when showPhones is true, a Call button. An empty email
     * skips the email text and button. The directions button passes the URI-encoded address as a
     * map search query to openExternal.
     */
    void warehouse(String city, String person, String address, String[] phones, String email, boolean showPhones) { LinearLayout card = card(); if (city.startsWith("China")) { ImageView visual = new ImageView(this); visual.setImageResource(getResources().getIdentifier("china_warehouse_card", "drawable", getPackageName())); visual.setAdjustViewBounds(true); visual.setContentDescription("China warehouse address card and map"); card.addView(visual, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(150))); gap(card, 14); } card.addView(text(city, 22, ink, true)); gap(card, 6); card.addView(text(person, 15, orange, true)); gap(card, 14); card.addView(text(address, 15, ink, false)); gap(card, 12); for (String phone : phones) { TextView number = text(phone, 16, ink, true); number.setTextIsSelectable(true); card.addView(number); if (showPhones) { Button call = button("Call " + phone, false); card.addView(call); call.setOnClickListener(v -> openExternal("tel:" + phone)); } gap(card, 8); } if (!email.isEmpty()) { Button mail = button("Email " + person, false); card.addView(text(email, 13, muted, false)); card.addView(mail); mail.setOnClickListener(v -> openExternal("mailto:" + email)); gap(card, 10); } Button directions = button("Open directions  ↗", true); card.addView(directions); directions.setOnClickListener(v -> openExternal("https://www.google.com/maps/search/?api=1&query=" + Uri.encode(address))); }
    /**
     * tel: URIs use ACTION_DIAL, which opens the dialler with the number filled in but does not
     * place the call; anything else uses ACTION_VIEW. When no app can handle the intent, a toast
     * appears instead of a crash.
     */
    void openExternal(String uri) { try { startActivity(new Intent(uri.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, Uri.parse(uri))); } catch (ActivityNotFoundException error) { Toast.makeText(this, "No app available to open this link.", Toast.LENGTH_LONG).show(); } }

    /**
     * Orange banner at the top of the Track page: a tagline column on the left that takes the
     * spare width, and the courier picture on the right.
     */
    void hero() {
        LinearLayout hero = new LinearLayout(this); hero.setGravity(Gravity.CENTER_VERTICAL); hero.setPadding(dp(22), dp(22), dp(8), dp(8));
        GradientDrawable backdrop = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{orange, orange}); backdrop.setCornerRadius(dp(28)); hero.setBackground(backdrop); hero.setClipToOutline(true);
        LinearLayout copy = col(); copy.addView(text("YOUR CARGO. CLOSER.", 10, 0xffffffff, true)); gap(copy, 8); copy.addView(text("Track every\nstep home.", 27, 0xffffffff, true)); gap(copy, 8); copy.addView(text("China & Dar es Salaam → Zambia", 12, 0xffffffff, false)); hero.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView courier = new ImageView(this); courier.setImageResource(getResources().getIdentifier("courier_header", "drawable", getPackageName())); courier.setScaleType(ImageView.ScaleType.CENTER_INSIDE); courier.setContentDescription("Lorvanex courier carrying a parcel");
        // The courier moves up 7 dp and back over 2.6 seconds, and the animator repeats without
        // end.
        ObjectAnimator bob = ObjectAnimator.ofFloat(courier, "translationY", 0f, -dp(7), 0f); bob.setDuration(2600); bob.setRepeatCount(ObjectAnimator.INFINITE); bob.start(); hero.addView(courier, new LinearLayout.LayoutParams(dp(150), dp(178))); content.addView(hero); gap(content, 18);
    }

    /**
     * White bordered card appended to content with a 16 dp bottom margin; the caller fills the
     * returned layout.
     */
    LinearLayout card() { LinearLayout l = col(); l.setPadding(dp(20), dp(20), dp(20), dp(20)); GradientDrawable d = bg(0xffffffff, 24); d.setStroke(dp(1), 0xffe7eaf5); l.setBackground(d); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.bottomMargin = dp(16); content.addView(l, p); return l; }
    /**
     * Same look as card(), but it is added to results and has a top margin too, so render() can
     * clear results and rebuild only the shipment card.
     */
    LinearLayout resultCard() { LinearLayout l = col(); l.setPadding(dp(20), dp(20), dp(20), dp(20)); GradientDrawable d = bg(0xffffffff, 24); d.setStroke(dp(1), 0xffe7eaf5); l.setBackground(d); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.topMargin = dp(16); p.bottomMargin = dp(16); results.addView(l, p); return l; }
    /**
     * Adds an uppercase caption and a single-line input to parent, and returns the input.
     * Locale.ROOT keeps the uppercasing independent of the device language. numbers gives a
     * decimal number keyboard; otherwise letters are capitalised as typed, which matches the
     * uppercase tracking format.
     */
    EditText field(LinearLayout parent, String label, String hint, boolean numbers) { parent.addView(text(label.toUpperCase(Locale.ROOT), 11, muted, true)); gap(parent, 7); EditText e = new EditText(this); e.setSingleLine(true); e.setHint(hint); e.setTextSize(16); e.setTextColor(ink); e.setHintTextColor(0xff9aa1b6); e.setPadding(dp(16), dp(12), dp(16), dp(12)); e.setMinHeight(dp(54)); e.setInputType(numbers ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS); e.setBackground(bg(0xfff4f6fe, 16)); parent.addView(e); gap(parent, 16); return e; }

    /**
     * Builds the search form and the results column. tracking starts with last, so coming back to
     * the page or restoring state keeps the number, and a stored shipment is redrawn at once
     * without a new request.
     */
    void trackPage() {
        LinearLayout form = card(); form.addView(text("Track your package", 20, ink, true)); gap(form, 5); form.addView(text("Enter the number from your parcel label.", 13, muted, false)); gap(form, 17);
        tracking = field(form, "Tracking number", "e.g. ZR-CN260001", false); tracking.setText(last); tracking.setImeOptions(EditorInfo.IME_ACTION_SEARCH); trackButton = button("Track shipment  →", true); form.addView(trackButton); trackButton.setOnClickListener(v -> load());
        // The keyboard's search key runs the same load() as the button; other editor actions are
        // passed on unhandled.
        tracking.setOnEditorActionListener((v, id, e) -> { if (id == EditorInfo.IME_ACTION_SEARCH) { load(); return true; } return false; });
        // The layout listener added next fires whenever the results column has height and its
        // bottom edge moves. That covers the loading spinner, the error text and the result card,
        // and rememberSavedStatus runs each time.
        results = col(); content.addView(results);
        // When the results grow, scroll to them and fade the result card's rows in one by one
        results.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> { if (bottom > top && bottom != oldBottom) { rememberSavedStatus(); scroller.post(() -> { scroller.smoothScrollTo(0, Math.max(0, results.getTop() - dp(12))); if (results.getChildCount() > 0 && results.getChildAt(0) instanceof LinearLayout) { LinearLayout card = (LinearLayout) results.getChildAt(0); for (int i = 0; i < card.getChildCount(); i++) { View child = card.getChildAt(i); child.setAlpha(0f); child.animate().alpha(1f).setStartDelay(i * 130L).setDuration(220).start(); } } }); } });
        // quickActions() is added after results, so results always sit between the form and the
        // service tiles.
        if (shipment != null) render(); quickActions();
    }
    /**
     * Records the shown shipment's status, but only for numbers in the saved set. The last seen
     * status is kept under status_<id>, with -1 meaning never seen, and update_<id> is set when a
     * known status changes. Stored 2 and now 4 sets the flag; a first sighting only stores the
     * status. savedPage shows the flag and clears it when the number is opened.
     */
    void rememberSavedStatus() { if (shipment == null) return; String id = shipment.optString("tracking_number"); if (!saved().contains(id)) return; int status = shipment.optInt("current_status", 0), old = getPreferences(MODE_PRIVATE).getInt("status_" + id, -1); SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit().putInt("status_" + id, status); if (old >= 0 && old != status) editor.putBoolean("update_" + id, true); editor.apply(); }
    /**
     * Symbol for a journey row by index; rows past the tenth get a bullet.
     */
    String trackingIcon(int index) { String[] icons = {"▣", "⌂", "▰", "✈", "⌖", "⚑", "⌂", "✓", "✓", "✓"}; return index < icons.length ? icons[index] : "•"; }

    /**
     * Static service tiles and route notes under the tracking form; the tiles and the help button
     * only switch pages.
     */
    void quickActions() {
        content.addView(text("CUSTOMER SERVICES", 11, muted, true)); gap(content, 10);
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); content.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        serviceTile(row, "♡", "Saved shipments", "Your tracking list", v -> show("Saved")); serviceTile(row, "▤", "Get an estimate", "Plan shipping costs", v -> show("Estimate"));
        gap(content, 14); LinearLayout routes = card(); routes.addView(text("Shipping routes", 18, ink, true)); gap(routes, 6); routes.addView(text("China → Zambia\nSea and air freight quotations", 13, muted, false)); gap(routes, 11); routes.addView(text("Dar es Salaam → Zambia\nRegional cargo and collection support", 13, muted, false)); gap(routes, 14); Button help = button("Ask Lorvanex for help", false); routes.addView(help); help.setOnClickListener(v -> show("Support"));
        LinearLayout trust = card(); trust.addView(text("How it works", 18, ink, true)); gap(trust, 9); trust.addView(text("1. Receive your Lorvanex tracking number\n2. Check your shipment journey here\n3. Save or share the number whenever you need it", 13, muted, false));
    }
    /**
     * Weight 1 with zero width shares the row evenly among tiles, each with an 8 dp right margin,
     * the last one included.
     */
    void serviceTile(LinearLayout row, String icon, String title, String detail, View.OnClickListener action) { LinearLayout tile = col(); tile.setPadding(dp(14), dp(15), dp(10), dp(15)); tile.setBackground(bg(0xffffffff, 18)); tile.addView(text(icon, 22, orange, true)); gap(tile, 9); tile.addView(text(title, 13, ink, true)); tile.addView(text(detail, 10, muted, false)); tile.setOnClickListener(action); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(130), 1); p.rightMargin = dp(8); row.addView(tile, p); }

    private interface Result { void accept(JSONObject data); }
    private interface ApiResult { void finish(JSONObject data, String error); }
    private interface Numbers { JSONArray get(); }
    private static class HttpsURLConnectionHolder { HttpURLConnection connection; }
    /**
     * An IOException that also carries an HTTP status code; UnsupportedApi fixes that code at 501.
     */
    static class ApiFailure extends IOException { final int status; ApiFailure(int status, String message) { super(message); this.status = status; } }
    private static class UnsupportedApi extends ApiFailure { UnsupportedApi(String message) { super(501, message); } }
    /**
     * Validates the number, then fetches it on the network executor. Input is trimmed and
     * uppercased first, so " zr-cn260001 " passes as ZR-CN260001. Anything that is not ZR-, then
     * CN or TZ, then six digits puts an error on the field and sends nothing. The request number
     * taken from ++token is checked on the UI thread when the reply comes back; if show() or
     * another load() has bumped token in the meantime, the reply is discarded.
     */
    void load() {
        String id = tracking.getText().toString().trim().toUpperCase(Locale.ROOT); if (!id.matches("ZR-(CN|TZ)\\d{6}")) { tracking.setError("Use a number like ZR-CN260001"); return; } last = id;
        // Hides the keyboard, disables the button with a busy label until the reply is handled,
        // and shows a spinner in the cleared results.
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); keyboard.hideSoftInputFromWindow(tracking.getWindowToken(), 0); final int request = ++token; trackButton.setEnabled(false); trackButton.setText("Checking shipment…"); results.removeAllViews(); ProgressBar loading = new ProgressBar(this); results.addView(loading);
        this.request = network.submit(() -> { String error = null; JSONObject result = null; HttpURLConnection connection = null;
            // The number is URL-encoded into the query. Timeouts of 12 s to connect and 15 s to
            // read limit how long the spinner can stay up.
            try { URL url = new URL(API + "?action=track&tracking=" + URLEncoder.encode(id, "UTF-8")); connection = (HttpURLConnection) url.openConnection(); connection.setConnectTimeout(12000); connection.setReadTimeout(15000); connection.setRequestProperty("Accept", "application/json");
                // Only status 200 is parsed: the whole body is read, decoded as UTF-8, and its
                // shipment object kept. 404 means an unknown number, and any other status gives a
                // general message. A body without a shipment object, a timeout or a network error
                // lands in the catch, which shows the exception's message or a fallback when it
                // has none. The connection is disconnected in every case.
                if (connection.getResponseCode() == 200) { ByteArrayOutputStream out = new ByteArrayOutputStream(); try (InputStream in = connection.getInputStream()) { byte[] buffer = new byte[4096]; int n; while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n); } result = new JSONObject(out.toString("UTF-8")).getJSONObject("shipment"); } else if (connection.getResponseCode() == 404) error = "Shipment not found. Check your tracking number."; else error = "Tracking is temporarily unavailable."; } catch (Exception e) { error = e.getMessage() == null ? "Could not load tracking. Check your connection." : e.getMessage(); } finally { if (connection != null) connection.disconnect(); }
            // Only the most recent request may update the screen
            JSONObject finalResult = result; String finalError = error; runOnUiThread(() -> { if (request != token || isFinishing()) return; results.removeView(loading); trackButton.setEnabled(true); trackButton.setText("Track shipment  →"); if (finalError != null) { results.addView(text(finalError, 14, 0xffb44a35, false)); return; } shipment = finalResult; render(); });
        });
    }

    /**
     * Draws the stored shipment into a fresh result card. route_code defaults to CN, and any other
     * code is drawn as the Dar es Salaam route. current_status, default 0, sets both the map
     * marker and the journey rows: rows up to it are dark, the row at it is bold, and later rows
     * are muted. The journey list is skipped when status_steps is missing.
     */
    void render() {
        results.removeAllViews(); LinearLayout card = resultCard(); String routeCode = shipment.optString("route_code", "CN");
        card.addView(text("LIVE SHIPMENT", 10, orange, true)); gap(card, 5); card.addView(text(shipment.optString("tracking_number"), 21, ink, true)); TextView badge = text(shipment.optString("status_label", "Status pending"), 12, orange, true); badge.setPadding(dp(10), dp(6), dp(10), dp(6)); badge.setBackground(bg(0xffe5f5ed, 16)); card.addView(badge); gap(card, 17);
        RouteMap map = new RouteMap(this, routeCode, shipment.optInt("current_status", 0)); card.addView(map, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(210))); gap(card, 14);
        card.addView(text(routeCode.equals("CN") ? "China → Zambia" : "Dar es Salaam → Zambia", 14, ink, true)); card.addView(text("This route map reflects your shipment’s current journey stage.", 12, muted, false));
        JSONArray stages = shipment.optJSONArray("status_steps"); int current = shipment.optInt("current_status", 0); if (stages != null) { gap(card, 18); card.addView(text("Shipment journey", 17, ink, true)); for (int i = 0; i < stages.length(); i++) { TextView item = text(trackingIcon(i) + "  " + stages.optString(i), 14, i <= current ? ink : muted, i == current); card.addView(item); } }
        // Adds the number to a copy of the saved set and writes the copy back; saving the same
        // number twice leaves one entry, since it is a set.
        Button save = button("Save tracking number", false); card.addView(save); save.setOnClickListener(v -> { Set<String> values = saved(); values.add(shipment.optString("tracking_number")); getPreferences(MODE_PRIVATE).edit().putStringSet("saved", values).apply(); Toast.makeText(this, "Saved on this device", Toast.LENGTH_SHORT).show(); });
    }

    /**
     * Returns a sorted copy of the saved numbers, empty when none are stored, so callers can
     * change it and write it back without altering the set preferences returned.
     */
    Set<String> saved() { return new TreeSet<>(getPreferences(MODE_PRIVATE).getStringSet("saved", Collections.<String>emptySet())); }
    /**
     * One card per saved number, in sorted order. An update_<id> flag from rememberSavedStatus
     * switches the card to the highlighted update text and button. Opening clears the flag,
     * rebuilds the Track page, then fills and loads the number; the order matters because the
     * tracking field only exists after show("Track"). Remove deletes the number along with its
     * status_ and update_ keys and redraws the list.
     */
    void savedPage() { content.addView(text("Saved shipments", 28, ink, true)); gap(content, 15); Set<String> numbers = saved(); if (numbers.isEmpty()) { content.addView(text("No saved shipments yet. Track a parcel and save its number for quick access.", 14, muted, false)); return; } for (String id : numbers) { LinearLayout card = card(); card.addView(text(id, 18, ink, true)); boolean changed = getPreferences(MODE_PRIVATE).getBoolean("update_" + id, false); TextView detail = changed ? text("●  Shipment update available", 12, orange, true) : text("Keep this number ready for a quick status check.", 12, muted, false); if (changed) { detail.setPadding(dp(10), dp(6), dp(10), dp(6)); detail.setBackground(bg(0x22ed6c22, 15)); } card.addView(detail); Button open = button(changed ? "View shipment update" : "Track latest status", false); card.addView(open); open.setOnClickListener(v -> { getPreferences(MODE_PRIVATE).edit().remove("update_" + id).apply(); show("Track"); tracking.setText(id); load(); }); Button share = button("Share tracking number", true); card.addView(share); share.setOnClickListener(v -> shareTracking(id)); Button removeSaved = button("Remove saved shipment", false); card.addView(removeSaved); removeSaved.setOnClickListener(v -> { Set<String> items = saved(); items.remove(id); getPreferences(MODE_PRIVATE).edit().putStringSet("saved", items).remove("status_" + id).remove("update_" + id).apply(); show("Saved"); }); } }
    /**
     * Plain-text share through the system chooser, so the user picks the target app.
     */
    void shareTracking(String id) { Intent share = new Intent(Intent.ACTION_SEND); share.setType("text/plain"); share.putExtra(Intent.EXTRA_TEXT, "Track my Lorvanex shipment: " + id); startActivity(Intent.createChooser(share, "Share tracking number")); }

    /**
     * Multiplies measurement by quoted rate with BigDecimal, rounded half-up to two places: 2.5
     * CBM at 120.333 gives 300.8325, shown as USD 300.83. The route spinner only changes the hints
     * and the prefix (USD for the first item, K for the second). Selecting a route clears both
     * inputs and the total. Text that is not a number, zero or a negative value lands in the catch
     * and shows the positive-values message.
     */
    void estimatePage() { content.addView(text("Plan your shipment", 28, ink, true)); gap(content, 16); LinearLayout card = card(); card.addView(text("SHIPPING ROUTE", 11, muted, true)); Spinner route = new Spinner(this); route.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"China → Zambia · USD / CBM", "Dar es Salaam → Zambia · K / KG"})); card.addView(route, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54))); gap(card, 14); EditText volume = field(card, "Shipment measurement", "Size in CBM", true); EditText rate = field(card, "Quoted rate", "USD per CBM", true); TextView total = text("Enter your measurement and quoted rate", 19, ink, true); Button calculate = button("Calculate estimate", true); card.addView(calculate); gap(card, 15); card.addView(total); route.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> parent, View v, int position, long id) { volume.setText(""); rate.setText(""); volume.setHint(position == 0 ? "Size in CBM" : "Weight in KG"); rate.setHint(position == 0 ? "USD per CBM" : "K per KG"); total.setText("Enter your measurement and quoted rate"); } public void onNothingSelected(AdapterView<?> parent) {} }); calculate.setOnClickListener(v -> { try { BigDecimal amount = new BigDecimal(volume.getText().toString().trim()), price = new BigDecimal(rate.getText().toString().trim()); if (amount.signum() <= 0 || price.signum() <= 0) throw new Exception(); total.setText((route.getSelectedItemPosition() == 0 ? "USD " : "K ") + amount.multiply(price).setScale(2, RoundingMode.HALF_UP)); } catch (Exception e) { total.setText("Enter positive values to calculate."); } }); }
    /**
     * Name and complaint text are required; phone and tracking are optional. With no email app the
     * form says so.
     */
    void complaintPage() { content.addView(text("Submit a complaint", 28, ink, true)); gap(content, 8); content.addView(text("Tell us what happened and our customer team will follow up.", 14, muted, false)); gap(content, 18); LinearLayout form = card(); EditText name = field(form, "Your name", "Full name", false); EditText phone = field(form, "Phone number", "0900 000 001", true); EditText id = field(form, "Tracking number", "Optional tracking number", false); EditText message = field(form, "Complaint", "Describe the issue", false); message.setSingleLine(false); message.setMinLines(5); Button send = button("Send complaint", true); form.addView(send); TextView result = text("", 13, muted, false); form.addView(result); send.setOnClickListener(v -> { if (name.getText().toString().trim().isEmpty() || message.getText().toString().trim().isEmpty()) { result.setText("Enter your name and complaint details."); return; } String subject = "Lorvanex complaint" + (id.getText().length() > 0 ? " · " + id.getText() : ""); String body = "Name: " + name.getText() + "\nPhone: " + phone.getText() + "\nTracking: " + id.getText() + "\n\n" + message.getText(); try { startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:sales@mail.example?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body)))); result.setText("Your email app is opening."); } catch (ActivityNotFoundException error) { result.setText("No email app available to send this complaint."); } }); }

    /**
     * The button label comes from the URI scheme. tel: URIs open the dialler, the https WhatsApp
     * link opens with ACTION_VIEW as in openExternal, and mailto: is sent as ACTION_SENDTO. With no
     * app to take it, a message says so, as in openExternal.
     */
    void contact(String title, String detail, String uri) { LinearLayout card = card(); card.addView(text(title, 18, ink, true)); gap(card, 4); card.addView(text(detail, 13, muted, false)); gap(card, 13); Button action = button(uri.startsWith("tel:") ? "Call now" : uri.startsWith("https:") ? "Open WhatsApp" : "Write email", true); card.addView(action); action.setOnClickListener(v -> { try { startActivity(new Intent(uri.startsWith("tel:") ? Intent.ACTION_DIAL : uri.startsWith("https:") ? Intent.ACTION_VIEW : Intent.ACTION_SENDTO, Uri.parse(uri))); } catch (ActivityNotFoundException error) { Toast.makeText(this, "No app available to open this link.", Toast.LENGTH_LONG).show(); } }); }
    /**
     * Staff load scanning: the route switch, the numbered labels typed or scanned into one field
     * with a live count, and the load's receipt printed 40 lines a page.
     */
    void staffPage() {
        // The staff form is built into one card: route switch, label field with its count, then
        // the scan and print buttons.
        content.addView(text("Staff · load scanning", 28, ink, true)); gap(content, 16); LinearLayout card = card();
        // Read again each time labels are scanned or printed and on every edit of the field, so
        // flipping it applies to the next such action.
        routeSwitch = new Switch(this); routeSwitch.setText("Dar es Salaam → Zambia route"); card.addView(routeSwitch); gap(card, 14);
        EditText labels = field(card, "Parcel labels", "ZR-CN260001:1", false); labels.setSingleLine(false); labels.setMinLines(5);
        // The watcher recounts the parsed entries on every edit of labels.
        TextView count = text("0 numbered items", 14, ink, true); card.addView(count); labels.addTextChangedListener(new ScannedCountWatcher(this, count)); gap(card, 12);
        Button scan = button("Scan parcel labels", true); card.addView(scan); gap(card, 10); Button print = button("Print load receipt", false); card.addView(print);
        // Without the camera permission, a tap only requests it with request code 1 and opens no
        // scanner. Otherwise the scanner callback appends each read through ParcelLabels.append
        // with the switch's route code and returns a message: "Added" plus the trimmed, uppercased
        // read, or the exception's text when append throws IllegalArgumentException.
        scan.setOnClickListener(v -> { if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.CAMERA}, 1); else new ParcelScanner(this, read -> { try { labels.setText(ParcelLabels.append(labels.getText().toString(), read, routeSwitch.isChecked() ? "TZ" : "CN")); return "Added " + read.trim().toUpperCase(Locale.ROOT); } catch (IllegalArgumentException refused) { return refused.getMessage(); } }).show(); });
        // Prints one receipt line per parsed entry. The page count is the line count rounded up to
        // whole 40s, with a minimum of one: 85 lines give (85 + 39) / 40 = 3 pages, and 0 lines
        // still give 1. A parse error replaces the item count text and nothing is printed.
        print.setOnClickListener(v -> { try { List<String> lines = new ArrayList<>(ParcelLabels.parse(labels.getText().toString(), routeSwitch.isChecked() ? "TZ" : "CN")); ((PrintManager) getSystemService(PRINT_SERVICE)).print("Lorvanex load receipt", new ReceiptPrintAdapter(this, Math.max(1, (lines.size() + 39) / 40), lines), null); } catch (IllegalArgumentException refused) { count.setText(refused.getMessage()); } });
    }
    /**
     * Dark banner card followed by four contact cards and the office hours; show() also lands here
     * for any page name it does not match.
     */
    void supportPage() { LinearLayout hero = card(); hero.setBackground(bg(ink, 24)); hero.addView(text("LORVANEX SUPPORT", 10, 0xffffb17d, true)); gap(hero, 8); hero.addView(text("We are ready to help.", 25, 0xffffffff, true)); gap(hero, 6); hero.addView(text("Reach our customer team for a quote, tracking help or collection questions.", 13, 0xffd1e0eb, false)); contact("WhatsApp Lorvanex", "Fast help with tracking and quotes", "https://wa.me/260900000001"); contact("Lusaka office", "+260 900 000 001", "tel:+260900000001"); contact("Dar es Salaam office", "+255 700 000 002", "tel:+255700000002"); contact("Email customer support", "sales@mail.example", "mailto:sales@mail.example?subject=Customer%20support%20request"); content.addView(text("Office hours\nMonday–Friday · 7:00 AM–5:00 PM\nSaturday · 8:00 AM–1:00 PM", 13, muted, false)); }

    /**
     * Route drawing: a slanted grid, a fixed two-curve path from the start at bottom left to
     * Zambia at top right, dots at both ends and a dark marker for the stage.
     */
    private class RouteMap extends View {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); String route; int stage;
        RouteMap(Context c, String route, int stage) { super(c); this.route = route; this.stage = stage; setBackground(bg(0xffeef2f6, 18)); setContentDescription("Shipment route map from " + (route.equals("CN") ? "China" : "Dar es Salaam") + " to Zambia"); }
        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight(); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1)); paint.setColor(0xffd4dce4);
            // Slanted background lines every 42 dp, each running past the bottom edge.
            for (int x = 0; x < width; x += dp(42)) canvas.drawLine(x, 0, x + dp(55), height, paint);
            for (int y = dp(18); y < height; y += dp(42)) canvas.drawLine(0, y, width, y - dp(32), paint);
            // The curve is built from fractions of the view size, so it stretches with the card's
            // width while the end points stay 28 to 36 dp in from the corners.
            Path journey = new Path(); journey.moveTo(dp(28), height - dp(36)); journey.cubicTo(width * .27f, height * .63f, width * .55f, height * .78f, width * .62f, height * .45f); journey.cubicTo(width * .70f, height * .17f, width * .83f, height * .34f, width - dp(32), dp(35));
            // After this grey stroke, the marker is placed at (stage + 1) / 9 of the path length,
            // clamped to 0.12–0.88. Stage 0 gives 0.111, which is raised to 0.12; stage 3 gives
            // 0.444; stage 8 gives 1.0, which is cut to 0.88.
            paint.setStrokeWidth(dp(6)); paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(0xffb7c4d1); canvas.drawPath(journey, paint);
            // Marker position along the route, kept away from both endpoints
            PathMeasure measure = new PathMeasure(journey, false); float[] point = new float[2]; float progress = Math.min(.88f, Math.max(.12f, (stage + 1) / 9f)); measure.getPosTan(measure.getLength() * progress, point, null); paint.setColor(orange); canvas.drawPath(journey, paint);
            // Labels are drawn in white over the end dots; any route other than CN is labelled
            // DAR, matching render().
            paint.setStyle(Paint.Style.FILL); paint.setColor(orange); canvas.drawCircle(dp(28), height - dp(36), dp(10), paint); canvas.drawCircle(width - dp(32), dp(35), dp(11), paint); paint.setColor(ink); canvas.drawCircle(point[0], point[1], dp(9), paint); paint.setColor(0xffffffff); paint.setTextSize(dp(11)); paint.setTypeface(Typeface.DEFAULT_BOLD); canvas.drawText(route.equals("CN") ? "CHINA" : "DAR", dp(14), height - dp(17), paint); canvas.drawText("ZAMBIA", width - dp(82), dp(18), paint);
        }
    }
}
