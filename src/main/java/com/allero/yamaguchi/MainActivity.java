/*
 * Builds the app screen in code and redraws it from `FeedStore`'s cached model. `render` clears
 * the content and rebuilds every view in call order: header, buttons, feed rows, labels. `refresh`
 * runs `FeedStore.refresh` on a single background thread. Its `CHANGED` broadcast triggers
 * `render` while the activity is resumed. A `source_url` extra in the launching intent opens that
 * link if the allowlist accepts it.
 */
package com.allero.yamaguchi;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * A single thread runs refreshes one at a time, in the order they were requested.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final BroadcastReceiver changed = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) { render(); } };
    private LinearLayout content;
    /**
     * Tracks registration so `onPause` unregisters only a receiver that was actually registered.
     */
    private boolean registered;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        scroll.setBackgroundColor(getColor(R.color.app_background)); scroll.addView(content); setContentView(scroll);
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            // System bar sizes are added to the base padding so that the first and last views are
            // not hidden under the status and navigation bars.
            content.setPadding(dp(20) + bars.left, dp(16) + bars.top, dp(20) + bars.right, dp(20) + bars.bottom);
            return insets;
        });
        // The link is handled first, cached data is shown before any network call, and the
        // refresh's broadcast later redraws the screen.
        handleSource(getIntent()); render(); UpdateJob.schedule(this, false); refresh();
    }
    /**
     * `setIntent` makes later `getIntent` calls return the newer intent.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handleSource(intent); }

    private void handleSource(Intent intent) {
        // 許可済みの公表ページだけを外部アプリで開く
        String source = intent.getStringExtra("source_url");
        if (source != null && FeedModel.allowedSourceUrl(source)) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(source)));
        // The extra is removed whether or not the URL passed the check.
        intent.removeExtra("source_url"); // 同じ遷移を繰り返さない
    }

    @Override protected void onResume() {
        super.onResume();
        // The receiver is registered only while resumed. Broadcasts missed while paused are
        // covered by the `render` that follows.
        ContextCompat.registerReceiver(this, changed, new IntentFilter(FeedStore.CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED);
        registered = true; render();
    }
    @Override protected void onPause() { if (registered) unregisterReceiver(changed); registered = false; super.onPause(); }
    /**
     * Queued refreshes are dropped, and a running one is interrupted.
     */
    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
    private void refresh() {
        Toast.makeText(this, "取締り情報を更新しています", Toast.LENGTH_SHORT).show();
        // The application context lets the job, which redraws widgets and broadcasts, avoid
        // holding this activity.
        worker.submit(() -> FeedStore.refresh(getApplicationContext()));
    }

    /**
     * For example, at density 2.0, `dp(20)` gives 40 pixels; fractional results are rounded.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int size, boolean bold) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size);
        view.setTextColor(getColor(R.color.text_primary)); if (bold) view.setTypeface(null, Typeface.BOLD);
        // Each view is appended to `content` at once, so the order of the calls in `render` is the
        // order on screen.
        view.setPadding(0, dp(8), 0, dp(8)); content.addView(view); return view;
    }
    private void button(String label, Runnable action) {
        Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setMinHeight(dp(48));
        content.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        b.setOnClickListener(v -> action.run());
    }

    private void render() {
        // `content` is null before `onCreate`. This guard also ignores broadcasts that arrive
        // while the activity is finishing.
        if (content == null || isFinishing()) return;
        // Nothing is reused from the last render; everything is rebuilt from a fresh parse of the
        // stored JSON.
        content.removeAllViews(); FeedModel model = FeedStore.cached(this);
        text(getString(R.string.app_name), 23, true);
        // Without a model, the raw ISO date from `today()` replaces the formatted label.
        text((model == null ? FeedModel.today() : model.dateLabel()) + " / 山口県全域・非公式", 15, false);
        button("ホーム画面にウィジェットを追加", () -> {
            AppWidgetManager manager = getSystemService(AppWidgetManager.class);
            // Pinning is available only when the launcher supports it; otherwise a toast explains
            // how to add the widget manually.
            if (manager.isRequestPinAppWidgetSupported()) manager.requestPinAppWidget(new ComponentName(this, TodayWidget.class), null, null);
            else Toast.makeText(this, "ホーム画面を長押しし、ウィジェットから追加してください", Toast.LENGTH_LONG).show();
        });
        button("最新情報を取得", this::refresh);
        if (model == null) text("取締り情報を未取得です。通信状況を確認し、更新してください。", 14, false);
        else {
            if (!model.covered) text(model.coverageMessage(), 14, true);
            if (model.items.isEmpty()) text(model.emptyMessage(), 14, false);
            for (FeedModel.Item item : model.items) {
                // The row is inflated against `content` to get matching layout params but is not
                // attached, so it can be added below with its own bottom margin.
                View row = getLayoutInflater().inflate(R.layout.widget_row, content, false);
                RoadViews.bind(row, item);
                LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowLayout.bottomMargin = dp(8); content.addView(row, rowLayout);
                // Rows whose URL fails the allowlist remain visible but are not clickable.
                if (FeedModel.allowedSourceUrl(item.sourceUrl)) row.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.sourceUrl))));
            }
            text(model.sourceLabel(), 12, false);
        }
        text("🚨=公表予定の時間帯内 / 予定=開始前 / 終=予定時間終了。実施確認ではありません。", 12, false);
        text(FeedStore.status(this), 12, false);
        button("地図を開く", () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://orbis.example/"))));
        text("サイズ変更：ホーム画面のウィジェットを長押しし、枠の丸い持ち手を動かしてください。小さい表示でも一覧は上下にスクロールできます。", 13, false);
        text("公表予定以外にも取締りが行われ、予定は変更される場合があります。\n\nウィジェットは約30分ごとに更新を試みます。省電力設定などで遅れる場合は更新ボタンを押してください。\n\n位置情報・連絡先・アカウント登録は不要です。", 12, false);
    }
}
