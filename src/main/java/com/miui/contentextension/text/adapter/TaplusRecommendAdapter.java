/*
 * Binds recommendation cards into a RecyclerView and reports view, exposure and click analytics
 * for them. Exposure is measured in three steps: tryToAddExposingItems starts a timer for a
 * position, and tryToRemoveExposingItems drops the timer if the card left too soon.
 * uploadExposingItems then reports the timers that remain, marks those items exposed and empties
 * the map. The moveSend flag given to uploadExposingItems is remembered and sent with later click
 * events. A card click opens the recommendation's intent or, for translate cards, the AI window.
 */
package com.miui.contentextension.text.adapter;

import android.content.Intent;
import android.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.contentextension.App;
import com.miui.contentextension.analy.Analy;
import com.miui.contentextension.analy.RecommendAnaly;
import com.miui.contentextension.data.cms.ConfigDataKVPref;
import com.miui.contentextension.data.recognition.TextRecommendationInfo;
import com.miui.contentextension.text.TaplusServiceCancelEvent;
import com.miui.contentextension.text.cardview.TaplusRecommendExpandedCard;
import com.miui.contentextension.utils.AiWindowUtilsKt;
import com.miui.contentextension.utils.AppsUtils;
import com.miui.contentextension.utils.FolmeUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class TaplusRecommendAdapter extends RecyclerView.Adapter<TaplusRecommendAdapter.RecommendViewHolder> {

    private List<TextRecommendationInfo> mRecommendationInfos = new ArrayList<>();
    /**
     * Maps an adapter position to the wall-clock time in milliseconds when its card began to be
     * visible; an entry still present at upload time counts as an exposure.
     */
    private Map<Integer, Long> mExposingItems = new ArrayMap<>();

    private int mElevation = 0;

    /**
     * Last moveSend passed to uploadExposingItems; it is false until that method is first called,
     * and is reported as removesend in click events.
     */
    private boolean mMoveSend;

    public void updateRecommendInfos(List<TextRecommendationInfo> infos) {
        // Copies into the adapter's own list, so later changes to the caller's list are not seen
        // until this is called again.
        mRecommendationInfos.clear();
        mRecommendationInfos.addAll(infos);
        notifyDataSetChanged();
    }

    public void clearRecommendInfos() {
        if (mRecommendationInfos != null) {
            mRecommendationInfos.clear();
            notifyDataSetChanged();
        }
    }

    public void trackRecommendView(boolean moveSend) {
        if (mRecommendationInfos.isEmpty()) {
            return;
        }
        // Positions are 1-based and count only non-null items: for [a, null, b], a gets 1 and b
        // gets 2.
        int position = 0;
        for (TextRecommendationInfo info : mRecommendationInfos) {
            if (info == null) {
                continue;
            }
            info.setPosition(++position);
            Map<String, Object> params = RecommendAnaly.getParams(info, false, moveSend, false);
            params.put("module_type", "recommend");
            params.put("page_type", "detail_floating");
            params.put("tip", "66.3.1.1.1050");
            Analy.track("G_VIEW", params);
        }
    }

    public void clearExposingItems() {
        mExposingItems.clear();
    }

    public void tryToAddExposingItems(int position) {
        // Items already marked exposed are not timed again, so uploadExposingItems reports each
        // item once while its flag stays set. position must be a valid index into the current
        // list.
        if (mRecommendationInfos.get(position).isExposed()) {
            return;
        }
        // Keeps the first start time if the same position is added again before it is removed.
        if (!mExposingItems.containsKey(position)) {
            mExposingItems.put(position, System.currentTimeMillis());
        }
    }

    public void tryToRemoveExposingItems(int position) {
        if (mExposingItems.containsKey(position)) {
            long stopTime = System.currentTimeMillis();
            long exposeTime = mExposingItems.get(position);
            // Drops the entry when the clock went backwards or the card stayed visible for less
            // than the configured stay time. With a stay time of 500 ms, start 1000 and stop 1300
            // give 300, so the entry is dropped; stop 1600 keeps it for upload.
            if (stopTime < exposeTime || stopTime - exposeTime < ConfigDataKVPref.getCardExposeStayTime()) {
                mExposingItems.remove(position);
            }
        }
    }

    public void uploadExposingItems(boolean moveSend) {
        mMoveSend = moveSend;
        if (mExposingItems.size() <= 0) {
            return;
        }
        Iterator<Map.Entry<Integer, Long>> iterator = mExposingItems.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Long> entry = iterator.next();
            // With an empty list the entries are discarded unreported; otherwise the keys are read
            // as indexes into the list as it is now.
            if (mRecommendationInfos.size() > 0) {
                TextRecommendationInfo info = mRecommendationInfos.get(entry.getKey());
                trackRecommendCardExpose(info, moveSend);
                info.setExposed(true);
            }
            // Removing through the iterator drains the map during iteration without a
            // concurrent-modification failure.
            iterator.remove();
        }
    }

    private void trackRecommendCardExpose(TextRecommendationInfo info, boolean moveSend) {
        Map<String, Object> params = RecommendAnaly.getParams(info, false, moveSend, false);
        params.put("module_type", "recommend");
        params.put("page_type", "detail_floating");
        params.put("tip", "66.3.1.1.1048");
        Analy.track("G_EXPOSE", params);
    }

    @NonNull
    @Override
    public RecommendViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TaplusRecommendExpandedCard cardView = new TaplusRecommendExpandedCard(parent.getContext());
        return new RecommendViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecommendViewHolder holder, int position) {
        holder.mRecommendCard.bindRecommendInfo(mRecommendationInfos.get(position));
        holder.mRecommendCard.updateLayoutWidth(position, getItemCount());
        holder.mRecommendCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the one captured at bind time; the check stops a click from reading
                // past a list that has since shrunk.
                if (position >= 0 && position < getItemCount()) {
                    final TextRecommendationInfo item = mRecommendationInfos.get(position);
                    if (item == null) {
                        return;
                    }
                    Intent intent = AppsUtils.generateOpenIntent(v.getContext(), item);
                    // Without an intent nothing is tracked, posted or launched.
                    if (intent != null) {
                        trackRecommendCardClick(item);
                        // Announces the cancel with reason click_recommend before anything is
                        // launched, tagged with the context's hash code.
                        EventBus.getDefault().post(new TaplusServiceCancelEvent(true,
                                v.getContext().hashCode(), "click_recommend", "recommend"));

                        // The AI window is used only when it should start for this context and the
                        // item's category is a translate card; every other case starts the
                        // intent's activity.
                        if (!AiWindowUtilsKt.shouldStartAiWindow(v.getContext())
                                || !AiWindowUtilsKt.isTranslateCard(item.getCategory())) {
                            AppsUtils.startActivity(v.getContext(), intent);
                        } else {
                            AiWindowUtilsKt.startAiWindow(App.getInstance(), item.getTitle());
                        }
                    }
                }
            }
        });
        FolmeUtil.doScaleOnTouch(holder.mRecommendCard);
    }

    private void trackRecommendCardClick(TextRecommendationInfo info) {
        Map<String, Object> params = RecommendAnaly.getParams(info, true, false, false);
        params.put("module_type", "recommend");
        params.put("page_type", "detail_floating");
        params.put("removesend", mMoveSend);
        params.put("tip", "66.3.1.1.1053");
        Analy.track("G_CLICK", params);
    }

    @Override
    public int getItemCount() {
        return mRecommendationInfos.size();
    }

    public static class RecommendViewHolder extends RecyclerView.ViewHolder {
        public TaplusRecommendExpandedCard mRecommendCard;

        public RecommendViewHolder(@NonNull TaplusRecommendExpandedCard cardView) {
            super(cardView);
            this.mRecommendCard = cardView;
        }
    }
}
