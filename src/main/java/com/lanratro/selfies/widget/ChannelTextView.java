/*
 * Shows a channel's displayable name in that channel's text and background colours, or the default
 * text and colours from XML attributes when there is no channel. The channel comes from
 * setChannel, or refreshView builds it lazily from a name given by the channelName attribute or
 * setChannelName. Each setter ends in refreshView, which tints the existing background drawable
 * rather than replacing it.
 */
package com.lanratro.selfies.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanratro.selfies.R;
import com.lanratro.selfies.model.Channel;

public class ChannelTextView extends TextView {

    private Channel mChannel;
    private String mChannelName;
    private Context mContext;
    private int mDefaultTextColor;
    private int mDefaultBackground;
    private String mDefaultText;

    /**
     * Opaque black text and opaque white background, used when the colour attributes are absent.
     */
    private static final int DEFAULT_TEXTCOLOR = 0xff000000;
    private static final int DEFAULT_BACKCOLOR = 0xffffffff;

    public ChannelTextView(Context context) {
        this(context, null);
    }

    public ChannelTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChannelTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;

        init(attrs, defStyle);
    }

    /**
     * Reads the attributes once at construction and stores them in fields before the TypedArray is
     * recycled and refreshView uses them.
     */
    private void init(AttributeSet attrs, int defStyle) {

        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.ChannelTextView, defStyle, 0);

        // Indices into the ChannelTextView styleable
        mChannelName = a.getString(R.styleable.ChannelTextView_channelName);
        mDefaultTextColor = a.getColor(R.styleable.ChannelTextView_defaultTextColor, DEFAULT_TEXTCOLOR);
        mDefaultBackground = a.getColor(R.styleable.ChannelTextView_defaultBackground, DEFAULT_BACKCOLOR);
        mDefaultText = a.getString(R.styleable.ChannelTextView_defaultText);

        a.recycle();

        // Update our view with the new values
        refreshView();
    }

    public void refreshView() {

        // could be first time too!
        createChannel();

        int textColor;
        int backColor;
        String text;

        if (hasChannel()) {
            textColor = mChannel.getTextColour(mContext);
            text = mChannel.getDisplayableName();
            backColor = mChannel.getBackgroundColour(mContext);
        } else {
            textColor = mDefaultTextColor;
            text = mDefaultText;
            backColor = mDefaultBackground;
        }

        // Keep the padding across the background change
        int paddingBot = getPaddingBottom();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingLeft = getPaddingLeft();

        setTextColor(textColor);
        setText(text);

        // Needs a background drawable from XML or a style, since getBackground() is used without a
        // null check. MULTIPLY scales the drawable's colours by backColor, so white areas take
        // backColor exactly.
        getBackground().setColorFilter(backColor, PorterDuff.Mode.MULTIPLY);

        setPadding(paddingLeft, paddingTop, paddingRight, paddingBot);
    }

    public String getChannelName() {
        return mChannelName;
    }

    public void setChannel(Channel channel) {
        mChannel = channel;
        // channel must be non-null; its name is kept so later refreshes show the same channel.
        mChannelName = channel.getName();
        refreshView();
    }

    public void setChannelName(String channelName) {
        mChannel = null;
        // Drops the current channel so that refreshView builds a new one from the sanitized name;
        // a null or empty result shows the defaults.
        mChannelName = Channel.sanitizeName(channelName);
        refreshView();
    }

    /**
     * Creates a channel object with the known name (already checked for previous existence)
     */
    private void createChannel() {
        // Leaves an existing channel untouched, so a new name takes effect only after
        // setChannelName or unsetChannel has cleared mChannel.
        if (mChannel == null && mChannelName != null && !mChannelName.isEmpty()) {
            mChannel = new Channel(mChannelName);
        }
    }

    public boolean hasChannel() {
        return (mChannel != null);
    }

    /**
     * With both name and channel cleared, refreshView falls back to the default text and colours.
     */
    public void unsetChannel() {
        mChannelName = null;
        mChannel = null;
        refreshView();
    }
}
