/*
 * Shows a chain's cards in a LinearLayout whose child index matches the card's index in
 * mReactions, with one extra slot at index size for the chain's own selfie (the react card). The
 * container keeps a blank untagged placeholder View in slots whose card is not shown, and fillUpTo
 * swaps real cards more than one slot away from the target for placeholders. CardAdapter turns
 * each StreamSelfie into a Card, caches Cards by selfie id, and can hand one SelfieCard back for
 * reuse after the list is cleared. setCards must run before any show call, because the show
 * methods read mReactions and mSelfie.
 */
package com.lanratro.selfies.stream;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.lanratro.selfies.LikeService;
import com.lanratro.selfies.model.SelfieRelation;
import com.lanratro.selfies.stream.cards.Card;
import com.lanratro.selfies.stream.cards.NoReactCard;
import com.lanratro.selfies.stream.cards.ReactCard;
import com.lanratro.selfies.stream.cards.SelfieCard;

import java.util.HashMap;

public class SelfieContainer {
    // Maximum number of reactions before the react card gets hidden
    private static final int REACT_MAX = 30;

    private SelfieReactions mReactions;
    private StreamSelfie mSelfie;

    private CardAdapter mSelfieAdapter;
    private LinearLayout mContainer;
    /**
     * Every card is one screen-width wide, using the display's width in pixels.
     */
    private LinearLayout.LayoutParams mLayoutParams;
    private final Context mContext;
    private CardListener mListener = null;

    public SelfieContainer(LinearLayout container, Context context) {
        mContext = context;
        mContainer = container;
        // The resource id 0 is never inflated, because views come from Card objects.
        mSelfieAdapter = new CardAdapter(context, 0, LayoutInflater.from(context));

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        mLayoutParams = new LinearLayout.LayoutParams(displayMetrics.widthPixels, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    public void setCards(StreamSelfie selfie, SelfieReactions reactions) {
        mReactions = reactions;
        mSelfie = selfie;

        // When the adapter held items, clear() sets mFlagForClear, so the next reuseCard can take
        // a SelfieCard from the old list.
        mSelfieAdapter.clear();
        mSelfieAdapter.addAll(reactions);
    }

    public SelfieReactions getCards() {
        return mReactions;
    }

    public void setListener(CardListener listener) {
        mListener = listener;
    }

    /**
     * Show card, but attempt to reuse the card currently being displays
     *
     * @param position card position to be displayed
     */
    public void reuseCard(int position) {
        // This clears the adapter's card cache if the recycle flag is set. It returns null when
        // the flag is unset or no SelfieCard was cached.
        Card card = mSelfieAdapter.getCardForRecycling();

        mContainer.removeAllViews();

        if (card != null) {
            // This stores the reused card under the selfie at position and sets the flag again, so
            // the getCard call inside showCard takes this same card back.
            mSelfieAdapter.replaceAll(card, position);
        }

        showCard(position);
    }

    public void showFullCard(int position) {
        if (position < 0) {
            throw new IllegalArgumentException("Adding card outside of range " + position);
        }

        // This must run first, so that every slot below position exists and addOrReplace can
        // insert at a fixed index.
        fillUpTo(position);

        if (position > 0) {
            addOrReplace(position - 1);
        }

        addOrReplace(position);

        // With 3 reactions and position 3 (the react card), slots 2 and 3 are filled. Slot 4 is
        // skipped because 3 < 3 fails.
        if (position < mReactions.size()) {
            addOrReplace(position + 1);
        }
    }

    private void showCard(int position) {
        if (position < 0) {
            throw new IllegalArgumentException("Adding card outside of range " + position);
        }

        // Placeholders are built only for an empty container, as after reuseCard. Otherwise
        // existing slots are kept.
        if (mContainer.getChildCount() == 0) {
            fillUpTo(position);
        }

        addOrReplace(position);
    }

    public void refreshCard(SelfiePosition selfie) {
        mSelfieAdapter.refreshCard(selfie);
    }

    /**
     * Remove the card representing the selfie at position specified
     *
     * @param position current position of the card in the container
     */
    public void remove(int position) {
        // The selfie removed from mReactions is also dropped from the adapter along with its
        // cached Card. Later children shift down one slot, and their tags keep their old numbers,
        // which is harmless because tags are only tested for null.
        mSelfieAdapter.remove(mReactions.remove(position));
        mContainer.removeViewAt(position);
    }


    //
    // Private methods
    //

    private void addOrReplace(int position) {
        View child = mContainer.getChildAt(position);
        // An untagged child is a placeholder, so it is removed and a real card takes its index.
        if (child != null && child.getTag() == null) {
            // Remove the empty view
            mContainer.removeViewAt(position);
        }

        // A tagged child is already a real card and is left in place, so repeated calls do not
        // rebuild it.
        if (child == null || child.getTag() == null) {
            View newView = mSelfieAdapter.getView(position, null, mContainer);
            if (newView != null) {
                if (newView.getParent() != null) {
                    Log.e("Selfies", "Tried to add card that already exists in the story");
                } else {
                    mContainer.addView(newView, position, mLayoutParams);
                    // The non-null tag marks this slot as holding a real card, for addOrReplace
                    // and fillUpTo.
                    newView.setTag(position);
                }
            }
        }
    }

    private void fillUpTo(int position) {
        // Check all cards currently in the container and recycle if necessary
        for (int pos = 0; pos < mReactions.size(); pos++) {
            View child = mContainer.getChildAt(pos);
            if (child == null) {
                // Add empty views for absent cards
                mContainer.addView(new View(mContext), mLayoutParams);
            } else if (child.getTag() != null && Math.abs(pos - position) > 1) {
                // We have a card at pos
                // Check to see if we need to recycle this view, i.e is the current card in view
                // if not, then create a new empty view and remove the current card
                mContainer.removeViewAt(pos);
                mContainer.addView(new View(mContext), pos, mLayoutParams);
                // Dropping the cached Card means the selfie gets a freshly built or recycled card
                // when it is shown again.
                mSelfieAdapter.removeCard(mReactions.get(pos));
            }
        }
    }


    //
    // Inner classes and Interfaces
    //

    public interface CardListener {
        void onChannel(StreamSelfie selfie);

        void onLike(StreamSelfie selfie, LikeService.LikeListener listener);

        void onReselfie(StreamSelfie chain);

        void onRecaption(StreamSelfie selfie);

        void onSelectUser(Integer userId, StreamSelfie reaction);

        void onShowActions(StreamSelfie selfie, StreamSelfie parentSelfie,
                           View sharedView);

        void onShare(StreamSelfie selfie, String urlForSelfie, View sharedView);

        void onShowDetails(StreamSelfie selfie);
    }

    private class CardAdapter extends ArrayAdapter<StreamSelfie> {
        /**
         * This is keyed by selfie id and holds at most one Card per selfie.
         */
        private final HashMap<Integer, Card> mCards = new HashMap<Integer, Card>();
        private boolean mFlagForClear = false;
        private final LayoutInflater mInflater;

        CardAdapter(Context context, int layoutResourceId, LayoutInflater inflater) {
            super(context, layoutResourceId);
            mInflater = inflater;
        }

        public void refreshCard(SelfiePosition selfie) {
            Card card = mCards.get(selfie.getSelfieId());
            if (card != null) {
                // This rebinds the existing card in place without touching the container.
                card.setupLayout(mReactions.get(selfie.getPosition()), selfie.getPosition());
            } else {
                // With no cached card, this builds and caches one. The returned view is not added
                // to the container here.
                getView(selfie.getPosition(), null, mContainer);
            }
        }

        @Override
        public void clear() {
            if (getCount() > 0) {
                mFlagForClear = true;
            }

            super.clear();
        }

        @Override
        public void remove(StreamSelfie object) {
            super.remove(object);
            removeCard(object);
        }

        public void removeCard(StreamSelfie selfie) {
            mCards.remove(selfie.getId());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StreamSelfie item = null;

            // An empty adapter yields null, which addOrReplace skips.
            if (getCount() == 0) {
                return null;
            }

            // A position at or past the count is the react card slot. Its item stays null and
            // getCard maps it to mSelfie.
            if (position < getCount()) {
                item = getItem(position);
            }

            return getCard(item, parent, position).getView();
        }

        public void replaceAll(Card card, int position) {
            if (position >= getCount() || getCount() == 0) return;
            StreamSelfie item = getItem(position);
            if (item != null) {
                mFlagForClear = true;
                storeCard(item, card);
            }
        }

        private Card getCard(StreamSelfie item, ViewGroup parent, int position) {
            if (item == null) {
                item = mSelfie;
            }

            // A pending recycle takes priority, so after a clear the first card built reuses an
            // old SelfieCard instead of inflating a new one.
            Card card = getCardForRecycling();

            if (card == null) {
                card = mCards.get(item.getId());
                if (card == null) {
                    card = createNewCard(item, parent);

                    card.setupLayout(item, position);
                    card.setupListeners(item, mListener, mSelfie);

                    storeCard(item, card);
                }
            } else {
                card.setupLayout(item, position);
                card.setupListeners(item, mListener, mSelfie);

                storeCard(item, card);
            }

            return card;
        }

        public Card getCardForRecycling() {
            if (mFlagForClear) {
                mFlagForClear = false;
                Card previousCard = null;
                // HashMap order is unspecified, so which SelfieCard is kept is not fixed when
                // several are cached.
                for (Card card : mCards.values()) {
                    if (card instanceof SelfieCard) {
                        previousCard = card;
                        break;
                    }
                }

                mCards.clear();
                return previousCard;
            }

            return null;
        }

        private Card createNewCard(StreamSelfie item, ViewGroup parent) {
            Card card;

            if (mSelfie.equals(item)) {
                // Whether the user is blocked is looked up from the first reaction's user, so
                // mReactions must not be empty here.
                SelfieRelation relation = SelfieRelation.getStatusForUser(mReactions.get(0).getUserId());

                // Because the test is >=, a chain with exactly 30 reactions already gets
                // NoReactCard.
                if (mReactions.size() >= REACT_MAX || relation.isBlocked()) {
                    card = new NoReactCard(mInflater, parent, getContext());
                } else {
                    card = new ReactCard(mInflater, parent, getContext());
                }
            } else {
                card = new SelfieCard(mInflater, parent, getContext());
            }

            return card;
        }

        private void storeCard(StreamSelfie item, Card card) {
            mCards.put(item.getId(), card);
        }
    }
}
