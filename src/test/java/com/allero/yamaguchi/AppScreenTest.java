package com.allero.yamaguchi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppScreenTest {
    /** The texts of the screen's own lines and buttons, top to bottom (rows are left out). */
    static List<String> lines(MainActivity activity) {
        ViewGroup content = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof TextView) texts.add(((TextView) content.getChildAt(i)).getText().toString());
        return texts;
    }

    @Test public void firstLaunchShowsTheBundledFeed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The launch's own refresh fails, as no feed server runs; onCreate drew before it began
        Feeds.awaitRefresh(controller::create);
        List<String> lines = lines(controller.get());
        assertEquals("山口県 今日の取締り予定", lines.get(0));
        assertEquals(FeedStore.cached(controller.get()).dateLabel() + " / 山口県全域・非公式", lines.get(1));
        assertTrue(lines.contains("本日のHP計画は未取得です。表示情報は一部の可能性があります。"));
        assertTrue(lines.contains("本日の公表予定を取得できていません。\n更新するか、県警の原情報をご確認ください。"));
        assertTrue(lines.contains("HP更新 未取得 / X未取得"));
        assertTrue(lines.contains("端末確認 未取得"));
        assertTrue(lines.contains("地図を開く"));
        controller.start().resume().visible();
        assertTrue(lines(controller.get()).contains("通信エラー・前回確認 未取得"));
    }
}
