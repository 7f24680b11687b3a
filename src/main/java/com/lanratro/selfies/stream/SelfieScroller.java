/*
 * Wraps a SnapScroll together with a SelfieContainer built over the given card layout, keeping the
 * scroller's item count in step with the container's cards. Positions reported by the scroller
 * become SelfiePositions over the container's card list and reach the delegate through
 * signalCardChange, while clicks and scroll progress are forwarded as they arrive. mCurrentCard
 * records the last position requested through moveToCard, so a request for that same position
 * posts no scroll.
 */
package com.lanratro.selfies.stream;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.lanratro.selfies.widget.SnapScroll;

/**
 * Manager for an instance of SnapScroll.  Use this instead of the SnapScroll directly.
 */
public class SelfieScroller {
    /**
     * Starts at 0, so a first moveToCard(0) posts no scroll at all.
     */
    private int mCurrentCard = 0;
    private final SnapScroll mScroller;
    private final SelfieContainer mSelfieContainer;
    /**
     * Null until setScrollListener is called; every forwarding path checks for null, so events
     * that come before then are dropped.
     */
    private SelfieScrollerDelegate mScrollListener = null;

    public SelfieScroller(View scroller, View cardContainer, Context context, StreamSelfie parentReaction, SelfieReactions reactions) {
        mScroller = (SnapScroll) scroller;
        mSelfieContainer = new SelfieContainer((LinearLayout)cardContainer, context);
        // setReactions also attaches mSnapScrollListener, so the scroller reports events from
        // construction on.
        this.setReactions(parentReaction, reactions);
    }

    /**
     * The SelfieScrollerDelegate is notified while cards scroll, when a card is clicked or
     * double-clicked, and when the current card changes.
     */
    public interface SelfieScrollerDelegate {
        public void onCardChanged(SelfiePosition position, int totalCards);
        public void onCardScroll(float visibilityPercentage);
        public void onCardClicked(int position);
        public void onCardDoubleClicked(int position);
    }

    public void setScrollListener(SelfieScrollerDelegate listener) {
        mScrollListener = listener;
    }

    public void setCardListener(SelfieContainer.CardListener listener) {
        mSelfieContainer.setListener(listener);
    }

    public void showQuickCard(SelfiePosition position) {
        mSelfieContainer.reuseCard(position.getPosition());
        moveToCard(position.getPosition());
    }

    public void showFullCard(SelfiePosition position) {
        mSelfieContainer.showFullCard(position.getPosition());
        moveToCard(position.getPosition());
    }

    public void moveToCard(int position) {
        if (mCurrentCard != position) {
            // showPosition runs later from the view's message queue, not inside this call, yet
            // mCurrentCard is updated at once, so a repeat call with the same position before then
            // posts nothing.
            mScroller.post(new Runnable() {
                @Override
                public void run() {
                    mScroller.showPosition(position);
                }
            });
        }

        mCurrentCard = position;
    }

    public void setReactions(StreamSelfie parentReaction, SelfieReactions reactions) {
        mSelfieContainer.setCards(parentReaction, reactions);
        // The item count is one more than the reactions, matching the parent passed alongside
        // them; for example, 3 reactions give 4 scroll items.
        mScroller.setItemCount(reactions.size() + 1);


        mScroller.setScrollPositionListener(mSnapScrollListener);
    }

    public void refreshCard(SelfiePosition position) {
        mSelfieContainer.refreshCard(position);
    }

    public void removeCard(SelfiePosition position) {
        // The next card is worked out from the card list before the removal, while the position
        // still points at the entry being removed.
        SelfiePosition nextCard = position.getNextAfterRemoving(mSelfieContainer.getCards(), position.getPosition());
        mSelfieContainer.remove(position.getPosition());
        // The count follows the container after removal and stays one above its card list size.
        mScroller.setItemCount(mSelfieContainer.getCards().size() + 1);
        // Unlike moveToCard, this scrolls at once rather than posting, and it leaves mCurrentCard
        // unchanged.
        mScroller.showPosition(nextCard.getPosition());

        signalCardChange(nextCard);
    }

    private final SnapScroll.SnapScrollListener mSnapScrollListener = new SnapScroll.SnapScrollListener() {
        @Override
        public void onShowCard(int position) {
            // Built from the container's current cards so the index maps onto that list; the card
            // is expanded to full before the delegate hears of the change.
            SelfiePosition selfiePosition = new SelfiePosition(mSelfieContainer.getCards(), position);
            mSelfieContainer.showFullCard(position);
            signalCardChange(selfiePosition);
        }

        @Override
        public void onCardScroll(float visibilityPercentage) {
            if (mScrollListener != null) {
                mScrollListener.onCardScroll(visibilityPercentage);
            }
        }

        @Override
        public void onClick(int itemViewNumber) {
            if (mScrollListener != null) {
                mScrollListener.onCardClicked(itemViewNumber);
            }
        }

        @Override
        public void onDoubleClick(int itemViewNumber) {
            if (mScrollListener != null) {
                mScrollListener.onCardDoubleClicked(itemViewNumber);
            }
        }
    };

    /**
     * The total passed on is the container's card count, which is one lower than the scroller's
     * item count.
     */
    private void signalCardChange(SelfiePosition selfiePosition) {
        if (mScrollListener != null) {
            mScrollListener.onCardChanged(selfiePosition, mSelfieContainer.getCards().size());
        }
    }
}
