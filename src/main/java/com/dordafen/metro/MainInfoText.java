package com.dordafen.metro;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.dordafen.metro.hongkong.R;

public class MainInfoText extends LocaleActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_info_text);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        final WebView web = findViewById(R.id.web);
        // The text stays empty when the type matches none of the three.
        String text = "";
        web.setVisibility(View.VISIBLE);
        try {
            Intent intent = getIntent();
            String type = intent.getStringExtra("type");
            // A missing "type" extra makes this call throw, and the catch then leaves an empty
            // page with no title set.
            if (type.equals("lines")) {
                setTitle(getString(R.string.lines));
                text = app.getLocalizedString(MyApplication.metroData.getJSONObject("metro_texts"), "text1");
            }
            if (type.equals("ticketing")) {
                setTitle(getString(R.string.ticketing));
                text = app.getLocalizedString(MyApplication.metroData.getJSONObject("metro_texts"), "text2");
            }
            if (type.equals("fare")) {
                setTitle(getString(R.string.fare));
                text = app.getLocalizedString(MyApplication.metroData.getJSONObject("metro_texts"), "text3");
            }

        } catch (Exception e) {
        }
        String text2 = toHtml(text);
        web.setBackgroundColor(Color.TRANSPARENT);
        web.loadDataWithBaseURL("file:///android_asset/", text2, "text/html","UTF-8","null");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent data = new Intent();
            setResult(RESULT_OK, data);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
