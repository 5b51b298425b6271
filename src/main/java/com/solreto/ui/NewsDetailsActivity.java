package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;

import com.solreto.api.ApiClient;
import com.solreto.api.NewsApi;
import com.solreto.models.News;
import com.solreto.widget.NotificationView;
import com.keepinmind.altoadige.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One post shown natively: its image, title and text. Opened with the post itself, or with its id,
 * in which case the post is loaded first.
 */
public class NewsDetailsActivity extends AppCompatActivity implements Callback<News>, NotificationView.NotificationActionListener {

    private enum ViewState {
        LOADING, CONTENT, NOTIFICATION
    }

    private ViewFlipper viewFlipper;
    private NotificationView notificationView;
    private Call<News> loadCall;

    public static Intent createNewsIntent(Context context, News news) {
        Intent intent = new Intent(context, NewsDetailsActivity.class);
        intent.putExtra("NEWS", news);
        return intent;
    }

    public static Intent createIdIntent(Context context, int id) {
        Intent intent = new Intent(context, NewsDetailsActivity.class);
        intent.putExtra("NEWS_ID", id);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_details);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        viewFlipper = findViewById(R.id.view_flipper);
        notificationView = findViewById(R.id.notification_view);

        News news = (News) getIntent().getSerializableExtra("NEWS");
        if (news != null) {
            showNews(news);
        } else {
            onRetry();
        }
    }

    private void showNews(News news) {
        ImageView imageView = findViewById(R.id.image_view);
        if (news.getImageUrl() != null) {
            Picasso.with(this).load(news.getImageUrl()).into(imageView);
        }
        ((TextView) findViewById(R.id.text_view_title)).setText(news.getTitle());
        ((TextView) findViewById(R.id.text_view_text)).setText(news.getText());
        viewFlipper.setDisplayedChild(ViewState.CONTENT.ordinal());
    }

    @Override
    public void onRetry() {
        viewFlipper.setDisplayedChild(ViewState.LOADING.ordinal());
        loadCall = ApiClient.create(NewsApi.class).getNews(getIntent().getIntExtra("NEWS_ID", 0));
        loadCall.enqueue(this);
    }

    @Override
    public void onResponse(Call<News> call, Response<News> response) {
        if (response.isSuccessful() && response.body() != null) {
            showNews(response.body());
        } else {
            notificationView.setTitle(R.string.notification_server_error_title);
            notificationView.setDescription(R.string.notification_server_error_description);
            notificationView.setAction(R.string.notification_server_error_action, this);
            notificationView.setIcon(R.drawable.ic_notification_server_error);
            viewFlipper.setDisplayedChild(ViewState.NOTIFICATION.ordinal());
        }
    }

    @Override
    public void onFailure(Call<News> call, Throwable t) {
        // Cancelled by onDestroy, so no notice is shown.
        if (call.isCanceled()) {
            return;
        }
        notificationView.setTitle(R.string.notification_no_connection_title);
        notificationView.setDescription(R.string.notification_no_connection_description);
        notificationView.setAction(R.string.notification_no_connection_action, this);
        notificationView.setIcon(R.drawable.ic_notification_offline);
        viewFlipper.setDisplayedChild(ViewState.NOTIFICATION.ordinal());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (loadCall != null) {
            loadCall.cancel();
        }
        super.onDestroy();
    }
}
