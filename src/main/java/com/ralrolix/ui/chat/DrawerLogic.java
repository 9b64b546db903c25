/*
 * Wires up the chat screen's navigation drawer: the toolbar toggle, the session list, the
 * add-session and login buttons, and the tap and long-press actions on each row. A tap closes the
 * drawer and registers a one-shot StartChatDrawerListener, which opens that chat once the drawer
 * has closed. A long press opens a popup whose delete, rename and knowledge actions go through a
 * CustomInputDialog with a matching listener class. updateData rebuilds the list from session
 * data. toggleKnowledge removes a session from the knowledge base after confirmation, or adds it
 * straight away; its view models are created on first use and kept in fields.
 */
package com.ralrolix.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolix.R;
import com.ralrolix.log.Event;
import com.ralrolix.model.MenuItem;
import com.ralrolix.model.MenuItemTypeEnum;
import com.ralrolix.model.SessionData;
import com.ralrolix.ui.activity.ChatActivity;
import com.ralrolix.ui.activity.MyActivity;
import com.ralrolix.ui.adapter.MenuAdapter2;
import com.ralrolix.ui.widget.CustomInputDialog;
import com.ralrolix.viewModel.KnowledgeAddViewModel;
import com.ralrolix.viewModel.KnowledgeRemoveViewModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DrawerLogic {
    public final ChatActivity activity;

    public final DrawerLayout drawerLayout;
    public MenuAdapter2 menuAdapter;

    public KnowledgeAddViewModel knowledgeAddViewModel;
    public KnowledgeRemoveViewModel knowledgeRemoveViewModel;

    /**
     * Index in the adapter list of the open session's row, or -1 when no row is selected;
     * updateData resets and recomputes it on every call.
     */
    public int currentPosition = -1;
    public boolean pending = false;

    public DrawerLogic(final ChatActivity activity, Toolbar toolbar){
        this.activity = activity;
        this.drawerLayout = activity.findViewById(R.id.drawer_layout);

        // The toggle is added as a drawer listener so its icon follows the drawer, and syncState
        // aligns it with the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                activity,
                this.drawerLayout,
                toolbar, 0, 0);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        // replace the toggle's icon once the toolbar has been laid out
        toolbar.post(() -> toolbar.setNavigationIcon(R.drawable.ic_drawer));

        RecyclerView menuRecyclerView = activity.findViewById(R.id.menu_list_recycle_view);
        menuRecyclerView.setLayoutManager(new LinearLayoutManager(activity));

        View addMoreSessionButton = activity.findViewById(R.id.add_session_menu_item);
        addMoreSessionButton.setOnClickListener(new DrawerOpenClickListener(this, 1));


        // init MenuAdapter
        menuAdapter = new MenuAdapter2();
        menuRecyclerView.setAdapter(menuAdapter);

        View loginButton = activity.findViewById(R.id.login_container);
        // Opens MyActivity with the fragment_tag extra set to "my".
        loginButton.setOnClickListener(v -> {
            // jump to myActivity
            Intent intent = new Intent(activity, MyActivity.class);
            intent.putExtra("fragment_tag", "my");
            activity.startActivity(intent);
        });

        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {

            @Override
            public void onDrawerOpened(View drawerView) {
                // Each time the drawer finishes opening, the activity is asked to reload the
                // session list.
                activity.refreshSessionList();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Settling means the drawer is animating toward open or closed, so the keyboard is
                // hidden and the input loses focus before the drawer covers it.
                if (newState == DrawerLayout.STATE_SETTLING) {
                    activity.hideKeyboard();
                    activity.chatLogic.inputView.clearFocus();
                }
            }
        });


        menuAdapter.setOnItemClickListener(
                (adapter, view, position) -> {
                    MenuItem menuItem = adapter.getItems().get(position);

                    // Starting the chat is deferred: the listener is added before the close
                    // begins, runs once the close animation ends, and removes itself there.
                    drawerLayout.addDrawerListener(new StartChatDrawerListener(this, menuItem));
                    drawerLayout.closeDrawers();
                });

        menuAdapter.setOnItemLongClickListener((adapter, view, position) -> {
            final MenuItem menuItem2 = adapter.getItems().get(position);
            final SessionData sessionItem = menuItem2.getChatMenuItem();

            final PopupMenu popupMenu = new PopupMenu(activity, view);
            popupMenu.getMenuInflater().inflate(R.menu.context_menu, popupMenu.getMenu());

            // Only the delete branch returns true; the rename and knowledge branches fall through
            // to return false.
            popupMenu.setOnMenuItemClickListener(item -> {
                int contextMenuItemId = item.getItemId();
                if (contextMenuItemId == R.id.delete_item) {
                    new Event.EventBuilder("deleteChatClick").send();
                    CustomInputDialog dialog = new CustomInputDialog(activity);
                    dialog.setTitle("您确定要删除此会话？")
                            .setMode(CustomInputDialog.MODE_DISPLAY)
                            .setContent("")
                            .setOnDialogClickListener(new DeleteSessionDialogListener(this, dialog, menuItem2))
                            .show();
                    return true;
                }
                else if (contextMenuItemId == R.id.edit_item) {
                    new Event.EventBuilder("editChatNameClick").send();
                    CustomInputDialog dialog = new CustomInputDialog(activity);
                    dialog.setTitle("会话重命名")
                            .setMode(CustomInputDialog.MODE_INPUT)
                            .setContent(menuItem2.getText())
                            .setHint("标题")
                            .setOnDialogClickListener(new RenameSessionDialogListener(this, menuItem2))
                            .show();
                }
                else if (contextMenuItemId == R.id.knowledge_item) {
                    // "popup" is passed as the location that the knowledge events record.
                    toggleKnowledge(activity, sessionItem, "popup");
                }
                return false;
            });
            popupMenu.show();

            return true;
        });
    }

    /**
     * Shows the sessions, newest first, under a heading per day; the open session's row is
     * selected and marked by its current knowledge id.
     */
    public final void updateData(List<SessionData> sessions) {
        // The sort works on a copy, so the caller's list keeps its order; comparing b to a puts
        // the newest updateTime first.
        ArrayList<SessionData> sorted = new ArrayList<>(sessions);
        sorted.sort((a, b) -> Long.compare(b.getUpdateTime(), a.getUpdateTime()));
        String currentId = activity.session == null ? null : activity.session.getChatSessionId();
        // Days are formatted in the default locale and time zone; a heading is added whenever the
        // day string changes. For example, updates on day A, day A and day B give heading A, two
        // rows, heading B, one row.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        ArrayList<MenuItem> items = new ArrayList<>();
        String lastDate = null;
        currentPosition = -1;
        for (SessionData session : sorted) {
            String date = format.format(new Date(session.getUpdateTime()));
            if (!date.equals(lastDate)) {
                items.add(new MenuItem(MenuItemTypeEnum.DATE_TYPE, new MenuItem.DateMenuItem(date), null));
                lastDate = date;
            }
            // addChatItem is given currentId, and the row it adds is read back as the last element
            // to see whether it was selected.
            MenuAdapter2.addChatItem(items, session, currentId);
            MenuItem item = items.get(items.size() - 1);
            if (item.isSelected()) {
                currentPosition = items.size() - 1;
                // The selected row is marked only when the adapter holds a non-empty knowledgeId.
                item.setMarked(!TextUtils.isEmpty(menuAdapter.knowledgeId));
            }
        }
        menuAdapter.submitList(items);
    }

    /**
     * With a non-empty knowledge id, the user is asked to confirm and the session is then removed
     * by that id; otherwise it is added at once by its chat session id, with no dialog. The
     * location is sent with each event.
     */
    public final void toggleKnowledge(Context context, SessionData sessionItem, String location) {
        String knowledgeId = sessionItem.getKnowledgeId();
        if (!TextUtils.isEmpty(knowledgeId)) {
            final CustomInputDialog dialog = new CustomInputDialog(context);

            dialog
                    .setTitle("移出知识库对话")
                    .setMode(1)
                    .setContent("是否确认，移出后还可在对话列表中重新添加至知识库")
                    .setCancelText("取消")
                    .setConfirmText("确认")
                    .setOnDialogClickListener(new CustomInputDialog.OnDialogClickListener() {
                        @Override
                        public void onConfirmClick(String dialogInputContent) {
                            Event.EventBuilder removeEvent = new Event.EventBuilder("chatRemoveFromKnowledge");
                            removeEvent.putString("location", location);
                            removeEvent.send();
                            if (knowledgeRemoveViewModel == null) {
                                knowledgeRemoveViewModel = KnowledgeRemoveViewModel.create(activity);
                            }
                            // KnowledgeResultObserver gets a code for the outcome it handles: 0
                            // and 1 for the removal result and error, 2 and 3 for the addition
                            // result and error.
                            knowledgeRemoveViewModel.getResult().observe(activity, new KnowledgeResultObserver(DrawerLogic.this, 0));
                            knowledgeRemoveViewModel.getErrorMessage().observe(activity, new KnowledgeResultObserver(DrawerLogic.this, 1));
                            knowledgeRemoveViewModel.remove(knowledgeId);



                            dialog.dismiss();
                        }
                        @Override
                        public void onCancelClick() {
                            dialog.dismiss();
                        }

                    })
                    .show();
            return;
        }
        String chatSessionId = sessionItem.getChatSessionId();
        Event.EventBuilder eventBuilder = new Event.EventBuilder("chatSavetoKnowledge");
        eventBuilder.putString("location", location);
        eventBuilder.putString("chatSessionId", chatSessionId);
        eventBuilder.send();
        // The add view model and its two observers are set up together only on first use, so later
        // calls just reuse them and call add.
        if (knowledgeAddViewModel == null) {
            knowledgeAddViewModel = KnowledgeAddViewModel.create(activity);
            knowledgeAddViewModel.getResult().observe(activity, new KnowledgeResultObserver(DrawerLogic.this, 2));
            knowledgeAddViewModel.getErrorMessage().observe(activity, new KnowledgeResultObserver(DrawerLogic.this, 3));
        }
        knowledgeAddViewModel.add(chatSessionId);
    }
}
