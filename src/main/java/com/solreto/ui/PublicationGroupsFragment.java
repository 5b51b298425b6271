/*
 * Lists publication groups in a vertical RecyclerView with spacing, with an optional message
 * banner whose button can open a URL. The groups and the message travel in the argument bundle
 * built by newInstance and are read back in onViewCreated. Tapping a publication in the list opens
 * PublicationActivity through onItemClick, and each resume logs an analytics event for the kiosk
 * screen.
 */
package com.solreto.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solreto.adapter.IdentifiableAdapter;
import com.solreto.adapter.OnItemClickListener;
import com.solreto.adapter.PublicationGroupAdapter;
import com.solreto.models.Publication;
import com.solreto.models.PublicationGroup;
import com.solreto.widget.SpacingDecoration;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.keepinmind.altoadige.R;

import java.util.ArrayList;

public class PublicationGroupsFragment extends Fragment implements OnItemClickListener {

    /**
     * Both values are stored as Serializable under the keys that onViewCreated reads back, and a
     * null message hides the banner.
     */
    public static PublicationGroupsFragment newInstance(ArrayList<PublicationGroup> groups,
                                                        PublicationGroup.Collection.Message message) {
        Bundle args = new Bundle();
        args.putSerializable("GROUPS", groups);
        args.putSerializable("MESSAGE", message);

        PublicationGroupsFragment fragment = new PublicationGroupsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle bundle = new Bundle();
        // Logs SELECT_CONTENT on every resume with only the content type Kiosk and no item id or
        // name.
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Kiosk");

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This is an unchecked cast, and the bundle holds whatever list newInstance stored.
        ArrayList<PublicationGroup> groups =
                (ArrayList<PublicationGroup>) getArguments().getSerializable("GROUPS");
        // Declared final so that the button's click listener below can capture it.
        final PublicationGroup.Collection.Message message =
                (PublicationGroup.Collection.Message) getArguments().getSerializable("MESSAGE");

        // This fragment receives the item clicks, and the adapter is filled once here and is never
        // refilled by this fragment.
        IdentifiableAdapter groupAdapter = new PublicationGroupAdapter();
        groupAdapter.setClickListener(this);
        groupAdapter.addItems(groups);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(new SpacingDecoration(getResources()
                .getDimensionPixelSize(R.dimen.publication_groups_spacing), true, true));
        recyclerView.setAdapter(groupAdapter);

        View messageLayout = view.findViewById(R.id.message_layout);
        // A null message hides the whole banner, and a message without an action shows its text
        // with the button gone.
        if (message != null) {
            TextView messageTextView = (TextView) view.findViewById(R.id.message_text);
            Button messageButton = (Button) view.findViewById(R.id.message_button);

            messageTextView.setText(message.getText());
            messageLayout.setVisibility(View.VISIBLE);

            if (message.hasAction()) {
                messageButton.setVisibility(View.VISIBLE);
                messageButton.setText(message.getLabel());
                messageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the message URL with ACTION_VIEW, so the system chooses which app
                        // handles it.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                message.getUrl()));
                        startActivity(intent);
                    }
                });
            } else {
                messageButton.setVisibility(View.GONE);
            }
        } else {
            messageLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_publication_groups, container, false);
    }

    @Override
    public void onItemClick(View view, Object object) {
        // Only Publication objects open a screen, and clicks on any other item type do nothing.
        if (object instanceof Publication) {
            startActivity(PublicationActivity.createIntent(getActivity(), (Publication) object));
        }
    }
}
