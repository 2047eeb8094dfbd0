/*
 * Lists the saved favourites and deletes one when its row is swiped left or right. Favourites live
 * in MyApplication.favoritesJson, a JSON object. A swipe removes the key found at the swiped
 * adapter position in names() order. It then writes the whole object back to preferences under
 * "favs" and commits, and only after that tells the adapter the row is gone. The home button
 * returns RESULT_OK with an empty "fav" extra.
 */
package com.dordafen.metro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dordafen.metro.hongkong.R;

import org.json.JSONException;

public class MainFav extends LocaleActivity {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private FavoritesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fav);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(R.string.favorites);

        recyclerView = findViewById(R.id.list);
        // The list's own size does not change when items are removed.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new FavoritesAdapter(this);
        recyclerView.setAdapter(adapter);

        // no drag, swipe left or right
        android.support.v7.widget.helper.ItemTouchHelper.SimpleCallback callback =
                new android.support.v7.widget.helper.ItemTouchHelper.SimpleCallback(0, android.support.v7.widget.helper.ItemTouchHelper.LEFT | android.support.v7.widget.helper.ItemTouchHelper.RIGHT) {

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        // swiped row is removed from the saved favorites
                        int pos = viewHolder.getAdapterPosition();
                        try{
                        MyApplication.favoritesJson.remove( MyApplication.favoritesJson.names().getString(pos));
                            MyApplication.prefsEditor.putString("favs", MyApplication.favoritesJson.toString());
                            // commit writes to storage right away, before the row is animated out.
                            MyApplication.prefsEditor.commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // No key at that position: the list is shown again as stored.
                        adapter.notifyDataSetChanged();
                        return;
                    }
                        // The adapter is notified only after the save, so the list on screen
                        // matches what is stored.
                        adapter.notifyItemRemoved(pos);
                    }

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        // Rows are never reordered.
                        return false;
                    }



                };

        android.support.v7.widget.helper.ItemTouchHelper ith = new android.support.v7.widget.helper.ItemTouchHelper(callback);
        ith.attachToRecyclerView(recyclerView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent data = new Intent();
            // The empty "fav" extra goes back to the caller along with RESULT_OK.
            data.putExtra("fav", "");
            setResult(RESULT_OK, data);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
