/*
 * Builds the customer screens inside the activity's root layout and moves between them: a session
 * check at start, then sign-in, SMS-verified password setup, the parcel list with label printing,
 * tracking and a review form per shipment, and a reviews list. Each screen first clears root with
 * base, then adds cards with box and a status area with status. Every server call goes through
 * run, which runs the Task on the worker executor and hands the result to a Done callback back on
 * the UI thread. The fields busy, message, progress and phone are shared by all screens, and
 * status replaces message and progress, so run always reports into the most recently built screen.
 */
package com.lorvanex.customer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.print.PrintManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

final class NativeCustomer {
    /**
     * Runs on the worker thread and must not touch views; whatever it throws becomes the on-screen
     * error text.
     */
    interface Task { org.json.JSONObject run() throws Exception; }
    /**
     * Called on the UI thread only when the Task returned without throwing, so it may rebuild
     * views.
     */
    interface Done { void run(org.json.JSONObject result) throws Exception; }
    private final MainActivity activity;
    private final LinearLayout root;
    private final CustomerApi api;
    private final java.util.concurrent.ExecutorService worker;
    /**
     * Set while a request is in flight, which keeps to one request at a time across every screen
     * and card.
     */
    private boolean busy = false;
    /**
     * Points at the status text of the latest screen; run creates one directly in root if no
     * screen has built one yet.
     */
    private TextView message;
    private ProgressBar progress;
    /**
     * Kept across screens so the sign-in and setup forms open with the last number entered or
     * returned by the server.
     */
    private String phone = "";
    NativeCustomer(MainActivity activity, LinearLayout root, CustomerApi api, java.util.concurrent.ExecutorService worker) { this.activity = activity; this.root = root; this.api = api; this.worker = worker; }
    /**
     * Lets late results be dropped once another screen object has replaced this one or the
     * activity is closing.
     */
    boolean active() { return activity.customerScreen == this && !activity.isFinishing(); }
    /**
     * The session reply decides the first screen: a non-null "phone" (key present and not JSON
     * null) opens the parcel list, otherwise the sign-in form opens.
     */
    void start() { base("Your parcels, together", "Sign in to see your shipments and share your feedback."); run(() -> api.call("session", null), result -> { if (!result.isNull("phone")) { phone = result.getString("phone"); list(); } else login(); }); }
    /**
     * Removing all views also removes old cards, retry buttons and status views, so callers must
     * call status again before relying on message.
     */
    void base(String title, String text) { root.removeAllViews(); root.addView(activity.text("PARCELPOINT CUSTOMER", 11, activity.orange, true)); activity.gap(root, 10); root.addView(activity.text(title, 28, activity.ink, true)); activity.gap(root, 8); root.addView(activity.text(text, 14, activity.muted, false)); activity.gap(root, 20); }
    /**
     * Each call appends a new card plus a 16dp gap to root and returns the card; reviews uses it
     * for one card per review.
     */
    LinearLayout box() { LinearLayout c = activity.col(); c.setPadding(activity.dp(20), activity.dp(22), activity.dp(20), activity.dp(22)); c.setBackground(activity.bg(0xffffffff, 22)); root.addView(c); activity.gap(root, 16); return c; }
    /**
     * The polite live region makes screen readers announce each new status text; the progress bar
     * starts hidden until run shows it.
     */
    void status(LinearLayout c) { progress = new ProgressBar(activity); progress.setIndeterminateTintList(ColorStateList.valueOf(activity.orange)); c.addView(progress, new LinearLayout.LayoutParams(activity.dp(32), activity.dp(32))); progress.setVisibility(View.GONE); message = activity.text("", 13, activity.muted, false); message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); c.addView(message); }
    EditText field(LinearLayout c, String label, String hint, int type) { EditText e = activity.field(c, label, hint, false); e.setInputType(type); return e; }
    /**
     * The length filter stops input at 72 characters; the 8-character minimum is only checked in
     * setup's save handler.
     */
    EditText password(LinearLayout c, String label) { EditText e = field(c, label, "At least 8 characters", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(72)}); return e; }
    /**
     * Walks the view tree depth-first and toggles only buttons, text fields and spinners, so
     * labels and layouts keep their state while a request runs.
     */
    void enable(View value, boolean enabled) { if (value instanceof ViewGroup) { ViewGroup group = (ViewGroup) value; for (int i = 0; i < group.getChildCount(); i++) enable(group.getChildAt(i), enabled); } if (value instanceof Button || value instanceof EditText || value instanceof android.widget.Spinner) value.setEnabled(enabled); }
    /**
     * Only one request runs at a time. A call made while busy is dropped, not queued. An exception
     * with no message shows a fallback message instead. A retry button is added only while root
     * has fewer than 8 children. Exceptions thrown by done are caught and shown as a generic message.
     */
    void run(Task task, Done done) { if (busy) return; busy = true; if (message == null) status(root); message.setText("Please wait…"); progress.setVisibility(View.VISIBLE); enable(root, false); worker.submit(() -> { org.json.JSONObject result = null; String error = null; try { result = task.run(); } catch (Exception exception) { error = exception.getMessage() == null ? "Could not reach your account. Check your connection." : exception.getMessage(); } final org.json.JSONObject output = result; final String finalError = error; activity.runOnUiThread(() -> { if (!active()) return; busy = false; enable(root, true); progress.setVisibility(View.GONE); message.setText(""); if (finalError != null) { message.setText(finalError); if (root.getChildCount() < 8) { Button retry = activity.button("Try again", false); root.addView(retry); retry.setOnClickListener(view -> { root.removeView(retry); run(task, done); }); } return; } try { done.run(output); } catch (Exception ignored) { message.setText("Could not display your account. Please try again."); } }); }); }
    /**
     * Empty fields are rejected before any request. On success the password field is cleared and
     * phone is replaced by the number the server returns before the list opens. The setup link
     * copies the untrimmed field text into phone.
     */
    void login() { base("Welcome back", "Your sender number connects you to every shipment."); LinearLayout c = box(); EditText number = field(c, "Phone number", "0970 000 000", InputType.TYPE_CLASS_PHONE); number.setText(phone); EditText secret = password(c, "Password"); Button signIn = activity.button("Sign in  →", true); c.addView(signIn); activity.gap(c, 12); Button setup = activity.button("Create password / Forgot password?", false); c.addView(setup); status(c); signIn.setOnClickListener(view -> { phone = number.getText().toString().trim(); String entered = secret.getText().toString(); if (phone.isEmpty() || entered.isEmpty()) { message.setText("Enter your phone number and password."); return; } run(() -> api.call("login", new JSONObject().put("phone", phone).put("password", entered)), result -> { secret.setText(""); phone = result.getString("phone"); list(); }); }); setup.setOnClickListener(view -> { phone = number.getText().toString(); setup(); }); }
    /**
     * Save is checked before any request: for example a 7-character password, differing
     * confirmation or a 5-digit code shows the hint instead. After success login() builds a new
     * status area first, so the confirmation text set afterward shows on the sign-in screen.
     */
    void setup() { base("Create your password", "Verify your phone by SMS to set up or reset your password."); LinearLayout c = box(); EditText number = field(c, "Sender phone number", "0970 000 000", InputType.TYPE_CLASS_PHONE); number.setText(phone); Button code = activity.button("Send verification code", false); c.addView(code); activity.gap(c, 16); EditText codeInput = field(c, "SMS code", "6-digit code", InputType.TYPE_CLASS_NUMBER); codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)}); EditText first = password(c, "New password"); EditText second = password(c, "Confirm password"); Button save = activity.button("Save password", true); Button back = activity.button("Back to sign in", false); c.addView(save); activity.gap(c, 10); c.addView(back); status(c); code.setOnClickListener(view -> { phone = number.getText().toString().trim(); run(() -> api.call("request_code", new JSONObject().put("phone", phone)), result -> message.setText("Code sent. It expires in 10 minutes. Wait 60 seconds before requesting another.")); }); save.setOnClickListener(view -> { phone = number.getText().toString().trim(); String password = first.getText().toString(); String verification = codeInput.getText().toString(); if (password.length() < 8 || !password.equals(second.getText().toString()) || verification.length() != 6) { message.setText("Enter the 6-digit code and matching passwords of at least 8 characters."); return; } run(() -> api.call("set_password", new JSONObject().put("phone", phone).put("password", password).put("code", verification)), result -> { login(); message.setText("Password saved. Sign in with your new password."); }); }); back.setOnClickListener(view -> login()); }
    /**
     * Stars repeat the rating with a floor of one, so rating 4 gives four stars and a missing or
     * zero rating still shows one.
     */
    void reviews() { base("Customer reviews", "Reviews submitted after parcel collection."); LinearLayout c = box(); status(c); run(() -> api.call("reviews", null), result -> { org.json.JSONArray rows = result.getJSONArray("reviews"); if (rows.length() == 0) { message.setText("No reviews submitted yet."); return; } message.setText(rows.length() + " review(s)"); for (int i = 0; i < rows.length(); i++) { org.json.JSONObject row = rows.getJSONObject(i); LinearLayout item = box(); item.addView(activity.text("★".repeat(Math.max(1, row.optInt("rating"))) + "  " + row.optString("tracking_number"), 17, activity.orange, true)); item.addView(activity.text(row.optString("review"), 15, activity.ink, false)); item.addView(activity.text("Submitted by customer · " + row.optString("updated_at"), 12, activity.muted, false)); } }); }
    /**
     * Refresh rebuilds the whole screen by calling list again. Sign out sends an empty object and
     * clears phone before showing sign-in. An empty shipments array shows a message and draws no
     * cards.
     */
    void list() { base("My parcels", "Signed in as +" + phone); LinearLayout controls = activity.col(); root.addView(controls); Button refresh = activity.button("Refresh parcels", false); Button logout = activity.button("Sign out", false); controls.addView(refresh); activity.gap(controls, 8); controls.addView(logout); status(controls); refresh.setOnClickListener(view -> list()); logout.setOnClickListener(view -> run(() -> api.call("logout", new JSONObject()), result -> { phone = ""; login(); })); run(() -> api.call("parcels", null), result -> { org.json.JSONArray shipments = result.getJSONArray("shipments"); if (shipments.length() == 0) { message.setText("No parcels found for this sender number."); return; } message.setText(shipments.length() + " shipment(s)"); for (int i = 0; i < shipments.length(); i++) shipment(shipments.getJSONObject(i)); }); }
    /**
     * A missing tracking_number throws here, which run turns into its display error. The print
     * job's unit is CBM when route_code is "CN" or absent, otherwise KG. Spinner position equals
     * the star count because index 0 is the prompt, so a saved rating of 3 selects "3 stars" and
     * position 0 blocks saving. Save results go to this card's own feedbackStatus, while the
     * shared message still shows the wait text.
     */
    void shipment(org.json.JSONObject s) throws Exception { LinearLayout c = box(); String id = s.getString("tracking_number"); c.addView(activity.text(id, 21, activity.ink, true)); activity.gap(c, 8); c.addView(activity.text(s.optString("origin") + " → " + s.optString("destination"), 14, activity.muted, false)); c.addView(activity.text(s.optString("status_label"), 14, activity.orange, true)); org.json.JSONArray parcels = s.optJSONArray("parcels"); if (parcels != null) for (int i = 0; i < parcels.length(); i++) { org.json.JSONObject parcel = parcels.getJSONObject(i); c.addView(activity.text("Item " + parcel.optInt("item_number") + " · " + parcel.optString("description"), 13, activity.ink, false)); Button label = activity.button("Print label", false); c.addView(label); label.setOnClickListener(view -> ((PrintManager) activity.getSystemService(Context.PRINT_SERVICE)).print("Lorvanex label", new ShippingLabelAdapter(activity, id + ":" + parcel.optInt("item_number"), id, parcel, s.optString("route_code", "CN").equals("CN") ? "CBM" : "KG"), null)); } activity.gap(c, 12); Button route = activity.button("Track shipment", false); c.addView(route); route.setOnClickListener(view -> activity.openCustomerTracking(id)); activity.gap(c, 16); c.addView(activity.text("Rate your shipment", 15, activity.ink, true)); android.widget.Spinner rating = new android.widget.Spinner(activity); rating.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, new String[]{"Choose rating", "1 star", "2 stars", "3 stars", "4 stars", "5 stars"})); c.addView(rating); org.json.JSONObject saved = s.optJSONObject("feedback"); if (saved != null) rating.setSelection(saved.optInt("rating")); EditText review = field(c, "Your review", "Tell us about your shipment", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); review.setSingleLine(false); review.setMinLines(3); review.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)}); if (saved != null) review.setText(saved.optString("review")); Button save = activity.button("Save review", true); c.addView(save); TextView feedbackStatus = activity.text("", 13, activity.muted, false); c.addView(feedbackStatus); save.setOnClickListener(view -> { int value = rating.getSelectedItemPosition(); String text = review.getText().toString(); if (value == 0) { feedbackStatus.setText("Choose a rating first."); return; } run(() -> api.call("review", new JSONObject().put("tracking", id).put("rating", value).put("review", text)), result -> feedbackStatus.setText("Review saved.")); }); }
}
