/*
 * Presents one overlay list that switches between the links found on the current page and the
 * browsing history. The constructor builds both adapters, each with an inner handler that forwards
 * the picked item to the owner and then closes the panel, and attaches the page-link adapter
 * first. setPageLinks and setHistory only refill their own adapter, whichever one is showing.
 * showLinks and showHistory swap which adapter the shared RecyclerView displays.
 */
package twitch.angelandroidapps.sushuoweb.ui.main.controls;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import twitch.angelandroidapps.sushuoweb.R;
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.PageEntity;
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.UrlLinkEntity;
import twitch.angelandroidapps.sushuoweb.core.model.table.TableHistory;
import twitch.angelandroidapps.sushuoweb.ui.main.adapter.LinkAdapter;
import twitch.angelandroidapps.sushuoweb.ui.main.adapter.UrlLinkAdapter;

public final class LinksPanel extends OverlayPanel {
   /**
    * Two adapters share linksList. Only the one last passed to setAdapter is visible, and the
    * other keeps its data in the meantime.
    */
   private final UrlLinkAdapter linkAdapter;
   private final Function1<String, Unit> linkSelectedCallback;
   private final RecyclerView linksList;
   private final LinkAdapter historyAdapter;
   private final Function1<TableHistory, Unit> historySelectedCallback;

   public LinksPanel(View parent, Function0<Unit> onClosed, Function1<? super String, Unit> onLinkSelected, Function1<? super TableHistory, Unit> onHistorySelected) {
      super(parent, onClosed);
      Intrinsics.checkNotNullParameter(parent, "parent");
      Intrinsics.checkNotNullParameter(onClosed, "onClosed");
      Intrinsics.checkNotNullParameter(onLinkSelected, "onLinkSelected");
      Intrinsics.checkNotNullParameter(onHistorySelected, "onHistorySelected");
      this.linkSelectedCallback = (Function1<String, Unit>)onLinkSelected;
      this.historySelectedCallback = (Function1<TableHistory, Unit>)onHistorySelected;
      RecyclerView linksList = (RecyclerView)parent.findViewById(R.id.rv_links);
      this.linksList = linksList;
      LinkSelectedHandler linkHandler = new LinkSelectedHandler();
      UrlLinkAdapter linkAdapter = new UrlLinkAdapter(linkHandler);
      this.linkAdapter = linkAdapter;
      HistorySelectedHandler historyHandler = new HistorySelectedHandler();
      LinkAdapter historyAdapter = new LinkAdapter(historyHandler);
      this.historyAdapter = historyAdapter;
      // The page links are what the panel lists until showHistory is called.
      linksList.setAdapter(linkAdapter);
   }

   public static final Function1 getHistorySelectedCallback(LinksPanel panel) {
      return panel.historySelectedCallback;
   }

   public static final Function1 getLinkSelectedCallback(LinksPanel panel) {
      return panel.linkSelectedCallback;
   }

   /**
    * Empties only the page-link adapter; the history rows stay.
    */
   public final void clearLinks() {
      this.linkAdapter.clearUrls();
   }

   /**
    * Fills the history adapter even while the links are on screen, so the rows appear as soon as
    * showHistory swaps adapters.
    */
   public final void setHistory(List<TableHistory> history) {
      Intrinsics.checkNotNullParameter(history, "history");
      this.historyAdapter.setLinks(history);
   }

   public final void setPageLinks(PageEntity page) {
      Intrinsics.checkNotNullParameter(page, "page");
      UrlLinkAdapter adapter = this.linkAdapter;
      // Entries are scanned in order, and the filtered list keeps that order. For entries [x,
      // linkA, y, linkB] where only linkA and linkB are UrlLinkEntity, the adapter receives
      // [linkA, linkB]. A page with no link entries yields an empty list.
      Iterable entries = page.getDataWithAds();
      Collection links = new ArrayList();
      Iterator iterator = entries.iterator();

      // only the link entries are shown, other page content is skipped
      while(iterator.hasNext()) {
         Object entry = iterator.next();
         if(entry instanceof UrlLinkEntity) {
            links.add(entry);
         }
      }

      adapter.setUrls((List)links);
   }

   /**
    * Swapping the adapter does not change the panel's visibility; it only changes which rows are
    * listed.
    */
   public final void showHistory() {
      this.linksList.setAdapter(this.historyAdapter);
   }

   public final void showLinks() {
      this.linksList.setAdapter(this.linkAdapter);
   }

   final class HistorySelectedHandler extends Lambda implements Function1 {
      HistorySelectedHandler() {
         super(1);
      }

      /**
       * The owner receives the history row before close runs, so its onClosed callback comes
       * second.
       */
      public final void historySelected(TableHistory history) {
         Intrinsics.checkNotNullParameter(history, "it");
         LinksPanel.getHistorySelectedCallback(LinksPanel.this).invoke(history);
         LinksPanel.this.close();
      }

      @Override
      public Object invoke(Object history) {
         historySelected((TableHistory)history);
         return Unit.INSTANCE;
      }
   }

   final class LinkSelectedHandler extends Lambda implements Function1 {
      LinkSelectedHandler() {
         super(1);
      }

      /**
       * A null link fails the check before the owner is called. Otherwise the link string is
       * forwarded and the panel closes.
       */
      public final void linkSelected(String link) {
         Intrinsics.checkNotNullParameter(link, "it");
         LinksPanel.getLinkSelectedCallback(LinksPanel.this).invoke(link);
         LinksPanel.this.close();
      }

      @Override
      public Object invoke(Object link) {
         linkSelected((String)link);
         return Unit.INSTANCE;
      }
   }
}
