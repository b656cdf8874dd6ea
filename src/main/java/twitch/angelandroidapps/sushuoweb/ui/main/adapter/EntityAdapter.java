/*
 * Supplies a RecyclerView with rows for a page's entities: text, links, images, errors and ad
 * slots. setPage, showError and setPlayingPosition each change the backing list or its playing
 * flags, then call notifyDataSetChanged so every visible row binds again. getItemViewType returns
 * each entity's view id, onCreateViewHolder picks a layout and holder from it, and
 * onBindViewHolder hands the entity to that holder's bind. Taps and long presses reach the two
 * callbacks as the adapter position plus the entity. The text size is kept in BaseEntity.Companion
 * rather than in the adapter, and every row reads it when it binds.
 */
package twitch.angelandroidapps.sushuoweb.ui.main.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

import twitch.angelandroidapps.sushuoweb.R;
import twitch.angelandroidapps.sushuoweb.ads.AdManager;
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.BaseEntity;
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.ErrorEntity;
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.ImageEntity;
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.PageEntity;
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.TextEntity;
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.UrlLinkEntity;

public final class EntityAdapter extends RecyclerView.Adapter<EntityAdapter.EntityViewHolder>
{
    /**
     * Set from the page in setPage; it becomes "" when the page or its title is null.
     */
    private String title;
    /**
     * This list is returned as-is by getEntities and read by TapListener. After it changes, the
     * adapter must be notified before rows are bound or tapped.
     */
    private ArrayList<BaseEntity> entities;
    /**
     * One AdManager serves every ad row, and each AdViewHolder loads its ad through it.
     */
    private final AdManager adLoader;
    /**
     * Both callbacks receive the row's adapter position and the entity shown in that row.
     */
    private final Function2<Integer, BaseEntity, Unit> onClicked;
    private final Function2<Integer, BaseEntity, Unit> onLongClicked;

    public EntityAdapter(Context context, Function2<? super Integer, ? super BaseEntity, Unit> onClicked, Function2<? super Integer, ? super BaseEntity, Unit> onLongClicked)
    {
        super();
        // The cast only drops the wildcard bounds, so the stored functions can be called with an
        // Integer and a BaseEntity.
        this.onClicked = (Function2<Integer, BaseEntity, Unit>)onClicked;
        this.onLongClicked = (Function2<Integer, BaseEntity, Unit>)onLongClicked;
        this.title = "";
        this.entities = new ArrayList<>();
        // EmptyAdCallback is passed so that ad loading reports nothing back to the adapter.
        this.adLoader = new AdManager(context, EmptyAdCallback.instance);
    }

    public final ArrayList<BaseEntity> getEntities() {
        return this.entities;
    }

    public final Function2<Integer, BaseEntity, Unit> getOnClicked() {
        return this.onClicked;
    }

    public final Function2<Integer, BaseEntity, Unit> getOnLongClicked() {
        return this.onLongClicked;
    }

    /**
     * A single helper shared by all holders. The null marker only selects the public constructor.
     */
    public static final HtmlHelper helper = new HtmlHelper(null);

    public final void setTextSize(int size) {
        // The int is widened to float for the comparison, so 16 against a stored 16.0f counts as
        // equal and skips the full rebind.
        if (BaseEntity.Companion.getTextSize() != (float)size) {
            BaseEntity.Companion.setTextSize((float)size);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(EntityViewHolder holder, int position) {
        holder.bind(this.entities.get(position));
    }

    @Override
    public EntityViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        EntityViewHolder holder;
        View view;
        // Text and link types share the text row, and any other value than image or error gets
        // an ad row.
        if (viewType != BaseEntity.VIEW_TEXT_TYPE && viewType != BaseEntity.VIEW_LINK_TYPE) {
            if (viewType == BaseEntity.VIEW_IMAGE_TYPE) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_image, parent, false);
                holder = new ImageViewHolder(view);
            } else if (viewType == BaseEntity.VIEW_ERROR_TYPE) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_error, parent, false);
                holder = new ErrorViewHolder(view);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_ad, parent, false);
                holder = new AdViewHolder(view, this.adLoader);
            }
        } else {
            // Text and link entities share this layout, and TextViewHolder.bind chooses how to
            // fill it.
            View textItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_text, parent, false);
            holder = new TextViewHolder(textItemView);
            return holder;
        }

        return holder;
    }

    public final void setPlayingPosition(int position) {
        // Every entity's flag is cleared first, so at most one entity is marked playing.
        Iterator<BaseEntity> iterator = this.entities.iterator();

        while (iterator.hasNext()) {
            BaseEntity entity = iterator.next();
            entity.setPlaying(false);
        }

        // An out-of-range position such as -1 clears every playing flag without setting one, and
        // the rows are still redrawn.
        if (position >= 0 && position < this.entities.size()) {
            this.entities.get(position).setPlaying(true);
        }

        notifyDataSetChanged();
    }

    public final void setPage(PageEntity page) {
        String pageTitle;
        // A null page and a page with a null title both leave the title empty.
        if (page == null || (pageTitle = page.getTitle()) == null) {
            pageTitle = "";
        }

        this.title = pageTitle;
        this.entities.clear();
        // A null page leaves the list empty; otherwise the list becomes the contents of
        // page.getDataWithAds().
        if (page != null) {
            this.entities.addAll(page.getDataWithAds());
        }

        notifyDataSetChanged();
    }

    public final void showError(String errorString) {
        this.entities.clear();
        // The error entity replaces everything, so the list shows just that one row.
        this.entities.add(new ErrorEntity(errorString));
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.entities.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The entity's view id is the viewType that onCreateViewHolder receives when it picks a
        // layout.
        return this.entities.get(position).getViewId();
    }

    /**
     * Every row holder exposes bind, so onBindViewHolder can fill any row without knowing its
     * kind.
     */
    public abstract static class EntityViewHolder extends RecyclerView.ViewHolder {
        public abstract void bind(BaseEntity entity);

        public EntityViewHolder(View itemView) {
            super(itemView);
        }
    }

    @SuppressLint({"ClickableViewAccessibility"})
    public final class TextViewHolder extends EntityViewHolder {
        // The gesture detector is built on first access through GestureDetectorFactory, which
        // means on the row's first touch.
        private final Lazy detector;
        private final TextView textView;
        private final View playingIcon;

        private final GestureDetectorCompat getDetector() {
            return (GestureDetectorCompat)this.detector.getValue();
        }

        @Override
        public void bind(BaseEntity entity) {
            this.textView.setTextSize(BaseEntity.Companion.getTextSize());
            // Rows are recycled, so the icon, text, typeface and line mode are set on every bind.
            // A playing entity shows the icon at alpha 1.0, and any other shows it dimmed to 0.2
            // rather than hidden.
            this.playingIcon.setVisibility(View.VISIBLE);
            this.playingIcon.setAlpha(entity.isPlaying() ? 1.0F : 0.2F);
            TextEntity txt;
            if (entity instanceof TextEntity) {
                this.textView.setText(((TextEntity)entity).getText());
                // Ellipsizing and single-line mode are reset because the row may last have shown a
                // link's href in single-line mode.
                this.textView.setEllipsize(null);
                this.textView.setSingleLine(false);
                txt = (TextEntity)entity;
                this.textView.setTypeface(null, txt.isHeader() ? Typeface.BOLD : Typeface.NORMAL);
            } else if (entity instanceof UrlLinkEntity) {
                UrlLinkEntity link = (UrlLinkEntity)entity;
                this.textView.setTypeface(null, link.isHeader() ? Typeface.BOLD : Typeface.NORMAL);
                // A link that has text shows that text across several lines. A link without text
                // shows its href on one line, cut off with an ellipsis at the end.
                if (link.hasText()) {
                    this.textView.setText(EntityAdapter.helper.toSpanned(link.getText()));
                    this.textView.setEllipsize(null);
                    this.textView.setSingleLine(false);
                } else {
                    this.textView.setText(EntityAdapter.helper.toSpanned(link.getHref()));
                    this.textView.setEllipsize(TextUtils.TruncateAt.END);
                    this.textView.setSingleLine(true);
                }
            }

        }

        private boolean handleTouch(View view, MotionEvent event) {
            // The detector's result is returned, so the TextView's own touch handling runs
            // whenever the detector does not consume the event.
            return getDetector().onTouchEvent(event);
        }

        public TextViewHolder(View itemView) {
            super(itemView);
            // EntityAdapter.this lets the tap listener read the outer adapter's list and
            // callbacks.
            this.detector = LazyKt.lazy(new GestureDetectorFactory(itemView, this, EntityAdapter.this));
            this.playingIcon = itemView.findViewById(R.id.iv_currently_playing);
            this.textView = (TextView)itemView.findViewById(R.id.tv_text);
            // The listener is attached to the text view, not to the whole row, so only touches on
            // the text reach the detector.
            this.textView.setOnTouchListener(new View.OnTouchListener() {
                public final boolean onTouch(View v, MotionEvent event) {
                    return handleTouch(v, event);
                }
            });
        }
    }

    public final class ImageViewHolder extends EntityViewHolder {
        private final ImageView imageView;
        private final TextView linkView;
        private final View playingIcon;

        private void onImageClick(BaseEntity entity, View view) {
            // The click is reported with the holder's current adapter position and the entity
            // bound at the time.
            getOnClicked().invoke(getAdapterPosition(), entity);
        }

        @Override
        public void bind(BaseEntity entity) {
            // Entities of any other kind leave the row exactly as it was.
            if (entity instanceof ImageEntity) {
                this.playingIcon.setVisibility(View.VISIBLE);
                this.playingIcon.setAlpha(entity.isPlaying() ? 1.0F : 0.3F);
                RequestManager requestManager = Glide.with(this.imageView);
                ImageEntity img = (ImageEntity)entity;
                // Glide loads the image asynchronously. Loading into the same ImageView replaces
                // any request left from the entity that was previously bound to it.
                requestManager.load(img.getImageUrl()).into(this.imageView);
                this.linkView.setText(EntityAdapter.helper.toSpanned(img.getHref()));
                this.linkView.setTextSize(BaseEntity.Companion.getTextSize());
                // With a non-blank href, the image is clickable and the link shows. Otherwise both
                // listeners are removed, so a recycled row does not keep acting on the previous
                // entity.
                if (!StringsKt.isBlank(img.getHref())) {
                    this.imageView.setOnClickListener(new View.OnClickListener() {
                        public final void onClick(View it) {
                            onImageClick(entity, it);
                        }
                    });
                    this.imageView.setOnLongClickListener(it -> {
                        getOnLongClicked().invoke(getAdapterPosition(), entity);
                        // Returning true consumes the long press, so a click does not also fire.
                        return true;
                    });
                    EntityAdapter.helper.setHidden(this.linkView, false);
                } else {
                    this.imageView.setOnClickListener(null);
                    this.imageView.setOnLongClickListener(null);
                    EntityAdapter.helper.setHidden(this.linkView, true);
                }
            }

        }

        public ImageViewHolder(View itemView) {
            super(itemView);
            this.imageView = (ImageView)itemView.findViewById(R.id.iv_image);
            this.linkView = (TextView)itemView.findViewById(R.id.tv_link);
            this.playingIcon = itemView.findViewById(R.id.iv_currently_playing);
        }
    }

    public final class ErrorViewHolder extends EntityViewHolder {
        private final TextView textView;

        @Override
        public void bind(BaseEntity entity) {
            // Entities of any other kind leave the row unchanged.
            if (entity instanceof ErrorEntity) {
                this.textView.setTextSize(BaseEntity.Companion.getTextSize());
                this.textView.setText(((ErrorEntity)entity).getText());
            }

        }

        public ErrorViewHolder(View itemView) {
            super(itemView);
            this.textView = (TextView)itemView.findViewById(R.id.tv_text);
        }
    }

    public final class AdViewHolder extends EntityViewHolder {
        /**
         * Nothing is bound here, because the ad is loaded once when the holder is created; a
         * recycled ad row keeps the ad it already has.
         */
        @Override
        public void bind(BaseEntity entity) {
        }

        public AdViewHolder(View itemView, AdManager ad) {
            super(itemView);
            View adView = itemView.findViewById(R.id.ad_view);
            // The ad is loaded into the ad_view container using the ad unit id from the
            // admob_ad_unit_id_native string resource.
            ad.loadAdaptiveAd((ViewGroup)adView, R.string.admob_ad_unit_id_native);
        }
    }

    public static final class HtmlHelper {
        /**
         * Parses the text as HTML into styled text. For example, "<b>Hi</b>" becomes a bold "Hi".
         */
        public final Spanned toSpanned(String text) {
            Spanned output;
            // The legacy mode matches the single-argument call used on earlier versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                output = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
            } else {
                output = Html.fromHtml(text);
            }

            // fall back to the raw text when the HTML yields nothing
            return output.length() == 0 ? new SpannableString(text) : output;
        }

        public final void setHidden(View view, boolean hidden) {
            // GONE hides the view and also removes its space from the layout.
            view.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }

        private HtmlHelper() {
        }

        /**
         * The marker argument is ignored; this constructor only delegates to the private one.
         */
        public HtmlHelper(DefaultConstructorMarker marker) {
            this();
        }
    }
}
