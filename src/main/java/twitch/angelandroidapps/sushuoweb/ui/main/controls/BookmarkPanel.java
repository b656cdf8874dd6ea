/*
 * Shows the saved bookmarks in a slide-in overlay and routes the row actions of its list adapter
 * back to the owner. The constructor wraps the owner's open, edit and delete callbacks in three
 * inner handlers, hands them to a BookmarkAdapter and attaches that adapter to the rv_bookmarks
 * list; setBookmarks fills the list later. Opening or editing a bookmark runs the owner's callback
 * first and then closes the panel, which also fires onClosed. Deleting leaves the panel open.
 */
package twitch.angelandroidapps.sushuoweb.ui.main.controls;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;

import twitch.angelandroidapps.sushuoweb.R;
import twitch.angelandroidapps.sushuoweb.core.model.table.TableBookmark;
import twitch.angelandroidapps.sushuoweb.ui.main.adapter.BookmarkAdapter;

public final class BookmarkPanel extends OverlayPanel {
   /**
    * These are the owner's callbacks, kept so the inner handlers that the adapter calls can
    * forward each row action. The static getters below are how those handlers read them.
    */
   private final Function1<TableBookmark, Unit> deleteLinkCallback;
   private final Function1<TableBookmark, Unit> editLinkCallback;
   private final Function3<String, String, String, Unit> openBookmarkCallback;
   private final RecyclerView bookmarksList;
   private final BookmarkAdapter adapter;

   public BookmarkPanel(View parent, Function0<Unit> onClosed, Function3<? super String, ? super String, ? super String, Unit> onOpenBookmarkClicked, Function1<? super TableBookmark, Unit> onEditLinkClicked, Function1<? super TableBookmark, Unit> onDeleteLinkClicked) {
      super(parent, onClosed);
      Intrinsics.checkNotNullParameter(parent, "parent");
      Intrinsics.checkNotNullParameter(onClosed, "onClosed");
      Intrinsics.checkNotNullParameter(onOpenBookmarkClicked, "onOpenBookmarkClicked");
      Intrinsics.checkNotNullParameter(onEditLinkClicked, "onEditLinkClicked");
      Intrinsics.checkNotNullParameter(onDeleteLinkClicked, "onDeleteLinkClicked");
      this.openBookmarkCallback = (Function3<String, String, String, Unit>)onOpenBookmarkClicked;
      this.editLinkCallback = (Function1<TableBookmark, Unit>)onEditLinkClicked;
      this.deleteLinkCallback = (Function1<TableBookmark, Unit>)onDeleteLinkClicked;
      // The list must exist under parent with id rv_bookmarks. The adapter is attached here once,
      // and after that only its entries are swapped.
      RecyclerView bookmarksList = (RecyclerView)parent.findViewById(R.id.rv_bookmarks);
      this.bookmarksList = bookmarksList;
      OpenBookmarkHandler openHandler = new OpenBookmarkHandler();
      EditLinkHandler editHandler = new EditLinkHandler();
      BookmarkAdapter adapter = new BookmarkAdapter(openHandler, editHandler, new DeleteLinkHandler());
      this.adapter = adapter;
      bookmarksList.setAdapter(adapter);
   }

   public static final Function1 getDeleteLinkCallback(BookmarkPanel panel) {
      return panel.deleteLinkCallback;
   }

   public static final Function1 getEditLinkCallback(BookmarkPanel panel) {
      return panel.editLinkCallback;
   }

   public static final Function3 getOpenBookmarkCallback(BookmarkPanel panel) {
      return panel.openBookmarkCallback;
   }

   /**
    * Replaces the rows the adapter shows with the given list. It does not change whether the panel
    * is visible.
    */
   public final void setBookmarks(ArrayList<TableBookmark> list) {
      Intrinsics.checkNotNullParameter(list, "list");
      this.adapter.setEntries(list);
   }

   /**
    * Forwards a delete request without calling close, so the panel stays open and more rows can be
    * removed one after another.
    */
   final class DeleteLinkHandler extends Lambda implements Function1 {
      DeleteLinkHandler() {
         super(1);
      }

      public final void deleteLink(TableBookmark bookmark) {
         Intrinsics.checkNotNullParameter(bookmark, "it");
         BookmarkPanel.getDeleteLinkCallback(BookmarkPanel.this).invoke(bookmark);
      }

      @Override
      public Object invoke(Object bookmark) {
         deleteLink((TableBookmark)bookmark);
         return Unit.INSTANCE;
      }
   }

   final class EditLinkHandler extends Lambda implements Function1 {
      EditLinkHandler() {
         super(1);
      }

      public final void editLink(TableBookmark bookmark) {
         Intrinsics.checkNotNullParameter(bookmark, "it");
         BookmarkPanel.getEditLinkCallback(BookmarkPanel.this).invoke(bookmark);
         // Because close runs after the callback, the owner sees the edit request before onClosed
         // runs.
         BookmarkPanel.this.close();
      }

      @Override
      public Object invoke(Object bookmark) {
         editLink((TableBookmark)bookmark);
         return Unit.INSTANCE;
      }
   }

   final class OpenBookmarkHandler extends Lambda implements Function3 {
      OpenBookmarkHandler() {
         super(3);
      }

      /**
       * All three strings are checked for null before the owner's callback receives them. The
       * panel then closes, as it does for edit.
       */
      public final void openBookmark(String url, String language, String speech) {
         Intrinsics.checkNotNullParameter(url, "url");
         Intrinsics.checkNotNullParameter(language, "language");
         Intrinsics.checkNotNullParameter(speech, "speech");
         BookmarkPanel.getOpenBookmarkCallback(BookmarkPanel.this).invoke(url, language, speech);
         BookmarkPanel.this.close();
      }

      @Override
      public Object invoke(Object url, Object language, Object speech) {
         openBookmark((String)url, (String)language, (String)speech);
         return Unit.INSTANCE;
      }
   }
}
