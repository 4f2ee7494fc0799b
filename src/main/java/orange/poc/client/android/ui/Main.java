/*
 * Shows a three-tab main screen in which the `tab` field (1 contacts, 2 groups, 3 active talk
 * groups) decides which list fills the shared main_list_view and which menu items and buttons
 * appear. Contacts and groups are read from AccountManager, while the active groups come from the
 * bound PoCService. Each list is reloaded in onResume and again in onServiceConnected. Broadcast
 * receivers are registered in onResume and unregistered in onPause. Menu items open dialogs for
 * creating contacts, groups and invitations. The back key asks for confirmation before logging
 * out, and the listener classes hold this activity and call back into its static helpers.
 */
package orange.poc.client.android.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import orange.poc.client.android.AppConfig;
import orange.poc.client.android.R;
import orange.poc.client.android.util.AccountManager;
import orange.poc.client.android.util.PrefsStore;
import orange.poc.client.android.domain.ContactModel;
import orange.poc.client.android.domain.GroupModel;
import orange.poc.client.android.service.PoCService;

public class Main
  extends Base
{
  /**
   * Rebuilt on every loadContacts call and used only for the contacts tab; the group lists keep
   * their adapters local.
   */
  ContactAdapter contactAdapter;
  /**
   * Read from the "isFirstLogin" intent extra in onCreate; when false, the load methods remove the
   * progress placeholder and reveal the list and bottom bar.
   */
  boolean firstLogin;
  ImageButton contactButton;
  ImageButton groupButton;
  ImageButton talkButton;
  ImageButton contactCallButton;
  private EditText filterEdit;
  /**
   * Starts at 1 to match the background levels set in onCreate; values outside 1 to 3 change no
   * buttons, load no list and hide the options menu.
   */
  int tab = 1;
  /**
   * Set while the logout confirmation is open, so a second back press clears the flag instead of
   * stacking another dialog.
   */
  boolean logoutPending = false;
  protected ProgressDialog logoutProgressDialog = null;
  /**
   * The same instance is registered for both the contact-list and group-list actions, and the
   * single unregisterReceiver call in onPause removes both filters.
   */
  private BroadcastReceiver listUpdateReceiver = new ListUpdateReceiver(this);
  private  BroadcastReceiver presenceReceiver = new PresenceChangeReceiver(this);
  private BroadcastReceiver logoutReceiver = new LogOutReceiver(this);
  
  /**
   * A null group makes this a create dialog with an empty name field; otherwise the current name
   * is prefilled and the group is passed to the save listener so it can edit that group.
   */
  private Dialog createGroupDialog(int paramInt, GroupModel paramGroupModel)
  {
    View localView = LayoutInflater.from(this).inflate(R.layout.dialog_create_group, null);
    if (paramGroupModel != null) {
      ((TextView)localView.findViewById(R.id.contact_groupname_edit)).setText(paramGroupModel.name);
    }
    return new AlertDialogBuilder(this).setTitle(paramInt).setView(localView).setPositiveButton(R.string.dialog_save_button, new GroupNameConfirmListener(this,localView, paramGroupModel)).setNegativeButton(R.string.alert_dialog_cancel, new DismissDialogListener(this)).create();
  }
  
  static Dialog createContactDialog(Main main, int paramInt, ContactModel paramContactModel)
  {
    View localView = LayoutInflater.from(main).inflate(R.layout.dialog_create_contact, null);
    TextView localNumberView = (TextView)localView.findViewById(R.id.contact_number_edit);
    if (paramContactModel != null)
    {
      ((TextView)localView.findViewById(R.id.contact_username_edit)).setText(paramContactModel.name);
      localNumberView.setText(paramContactModel.number.replace("@ptt.com", ""));
    }
    return new AlertDialogBuilder(main).setTitle(paramInt).setView(localView).setPositiveButton(R.string.dialog_save_button, new ContactSaveListener(main, localView, paramContactModel)).setNegativeButton(R.string.alert_dialog_cancel, new ContactCancelListener(main)).create();
  }
  
  // The group owner gets a different menu than a plain member.
  static void showGroupMenu(Main main, GroupModel paramGroupModel)
  {
    // Ownership is a substring test: the owner menu appears whenever the group code contains the
    // locally stored phone number anywhere in it.
    if (paramGroupModel.code.contains(PrefsStore.getLocalPhoneNumber(main))) {
      new AlertDialogBuilder(main).setTitle(R.string.menu_select_title).setItems(R.array.menu_select_group_for_owner, new GroupOptionsListener(main, paramGroupModel)).create().show();
    } else {
      new AlertDialogBuilder(main).setTitle(R.string.menu_select_title).setItems(R.array.menu_select_group_for_user, new GroupChatOptionsListener(main, paramGroupModel)).create().show();
    }
  }
  
  /**
   * Reuses the private createGroupDialog with the edit title, so listener classes can reach it
   * through the activity.
   */
  static Dialog editGroupDialog(Main main, GroupModel paramGroupModel)
  {
    return main.createGroupDialog(R.string.menu_edit_group, paramGroupModel);
  }
  
  /**
   * Reads the contacts again on each call; a null list leaves the current list view and its
   * listeners unchanged.
   */
  final void loadContacts()
  {
    List localList = new AccountManager(
          getApplication()).open().getContacts();
    if (localList != null)
    {
      ListView localListView = (ListView)findViewById(R.id.main_list_view);
      // On a first login, the placeholder and hidden list are left as laid out.
      if (!this.firstLogin)
      {
        ((LinearLayout)findViewById(R.id.main_content_linear_layout)).removeView((LinearLayout)findViewById(R.id.main_progress_bar_linear_layout));
        LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.linear_layout_main_bottom);
        localListView.setVisibility(View.VISIBLE);
        localLinearLayout.setVisibility(View.VISIBLE);
      }
      this.contactAdapter = new ContactAdapter(this, localList);
      // The current search text is applied to the new adapter, so switching tabs or reloading
      // keeps the list filtered.
      if (this.filterEdit.getText().toString() != null) {
        this.contactAdapter.getFilter().filter(this.filterEdit.getText().toString());
      }
      localListView.setAdapter(this.contactAdapter);
      localListView.setOnItemClickListener(new ContactItemClickListener(this));
      // The long-click listener receives the full unfiltered list, not the adapter's filtered
      // view.
      localListView.setOnItemLongClickListener(new ContactLongClickListener(this, localList));
    }
  }
  
  /**
   * Loads the members synchronously and stores them in the passed group's members field, so the
   * caller's model is changed; the layout's progress bar is removed because the data is already
   * present.
   */
  static Dialog createMemberDialog(Main main, GroupModel paramGroupModel)
  {
    paramGroupModel.members = new AccountManager(main.getApplication()).open().getGroupMembers(paramGroupModel.code);
    View localView = LayoutInflater.from(main).inflate(getGroupMemberLayout(), null);
    ProgressBar localProgressBar = (ProgressBar)localView.findViewById(R.id.progress_bar);
    ((LinearLayout)localView).removeView(localProgressBar);
    ListView localListView = (ListView)localView.findViewById(R.id.member_list_view);
    // A zero (transparent) cache color hint keeps the list from drawing a solid background while
    // it scrolls inside the dialog.
    localListView.setCacheColorHint(0);
    localListView.setAdapter(new ContactAdapter(main, paramGroupModel.members, false, true));
    localListView.setOnItemClickListener(new GroupMemberItemClickListener(main, paramGroupModel, localListView));
    AlertDialogBuilder localBuilder = new AlertDialogBuilder(main);
    localBuilder.setTitle(R.string.menu_manager_group_member).setView(localView);
    // Uses the same substring ownership test as showGroupMenu, so only an owner gets the
    // add-member action.
    if (paramGroupModel.code.contains(PrefsStore.getLocalPhoneNumber(main))) {
      localBuilder.setOwnerAction(new AddMemberDialogListener(main, paramGroupModel));
    }
    localBuilder.setPositiveButton(R.string.alert_dialog_close, new MemberDialogCloseListener(main));
    return localBuilder.create();
  }
  
  /**
   * Works like loadContacts but builds a BaseListAdapter with group listeners, and the adapter is
   * not kept in a field.
   */
  final void loadGroups()
  {
    List localList = new AccountManager(
      getApplication()).open().getGroupList();
    if (localList != null)
    {
      ListView localListView = (ListView)findViewById(R.id.main_list_view);
      if (!this.firstLogin)
      {
        ((LinearLayout)findViewById(R.id.main_content_linear_layout)).removeView((LinearLayout)findViewById(R.id.main_progress_bar_linear_layout));
        LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.linear_layout_main_bottom);
        localListView.setVisibility(View.VISIBLE);
        localLinearLayout.setVisibility(View.VISIBLE);
      }
      BaseListAdapter localBaseListAdapter = new BaseListAdapter(this, localList);
      if (this.filterEdit.getText().toString() != null) {
        localBaseListAdapter.getFilter().filter(this.filterEdit.getText().toString());
      }
      localListView.setAdapter(localBaseListAdapter);
      localListView.setOnItemClickListener(new GroupItemClickListener(this, localListView, localList));
      localListView.setOnItemLongClickListener(new GroupItemLongClickListener(this, localListView, localList));
    }
  }
  
  // Highlights the button of the current tab; the call button is shown on the contact tab only.
  static void updateTabButtons(Main main)
  {
    // Background level 1 marks the selected tab, which assumes the button backgrounds are
    // level-aware drawables.
    switch (main.tab)
    {
    case 1:
      main.contactButton.getBackground().setLevel(1);
      main.groupButton.getBackground().setLevel(0);
      main.talkButton.getBackground().setLevel(0);
      main.contactCallButton.setVisibility(View.VISIBLE);
      break;
    case 2:
      main.contactButton.getBackground().setLevel(0);
      main.groupButton.getBackground().setLevel(1);
      main.talkButton.getBackground().setLevel(0);
      main.contactCallButton.setVisibility(View.INVISIBLE);
      break;
    case 3:
      main.contactButton.getBackground().setLevel(0);
      main.groupButton.getBackground().setLevel(0);
      main.talkButton.getBackground().setLevel(1);
      main.contactCallButton.setVisibility(View.INVISIBLE);
      break;
    default:
      break;
    }
    // The call label follows the call button, so it shows only on the contacts tab.
    main.findViewById(R.id.contact_call_label).setVisibility(main.contactCallButton.getVisibility());
  }
  
  /**
   * Returns early until the service is bound, and onServiceConnected calls this again once it is.
   * The list order follows the map's key iteration order, and long clicks are consumed so these
   * rows have no context menu.
   */
  final void loadServiceGroups()
  {
    if ((this.service == null) || (this.service.getGroups() == null)) {
      return;
    }
    ListView localListView = (ListView)findViewById(R.id.main_list_view);
    Map localMap = this.service.getGroups();
    ArrayList localArrayList = new ArrayList();
    Iterator localIterator = localMap.keySet().iterator();
    while (localIterator.hasNext()) {
      localArrayList.add((GroupModel)localMap.get(localIterator.next()));
    }
    BaseListAdapter localBaseListAdapter = new BaseListAdapter(this, localArrayList);
    if (this.filterEdit.getText().toString() != null) {
      localBaseListAdapter.getFilter().filter(this.filterEdit.getText().toString());
    }
    localListView.setAdapter(localBaseListAdapter);
    localListView.setOnItemClickListener(new GroupTalkItemClickListener(this, localListView, localArrayList));
    localListView.setOnItemLongClickListener(new ConsumeItemLongClickListener(this));
  }
  
  static void resetLogoutPending(Main main)
  {
    main.logoutPending = false;
  }
  
  @Override
  protected final void onLeaveCall(String paramString)
  {
    super.onLeaveCall(paramString);
    // An ended call changes the service's active groups, so the list is refreshed only when it is
    // on screen.
    if (this.tab == 3) {
      loadServiceGroups();
    }
  }
  
  /**
   * Only the back key's down event is handled here; it is consumed, so the activity never sees it.
   * A press while the dialog is pending only resets the flag.
   */
  public boolean dispatchKeyEvent(KeyEvent paramKeyEvent)
  {
    if (paramKeyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && paramKeyEvent.getAction() == KeyEvent.ACTION_DOWN)
    {
      if (this.logoutPending) {
        this.logoutPending = (!this.logoutPending);
      } else {
        
        this.logoutPending = true;
        new AlertDialogBuilder(this).setMessage(getString(R.string.logout_hint)).setPositiveButton(R.string.alert_dialog_ok, new LogoutClickListener(this)).setNegativeButton(R.string.alert_dialog_cancel, new ResetDialogListener(this)).create().show();
      }
      return true;
    }
    return super.dispatchKeyEvent(paramKeyEvent);
  }

  /**
   * The layout is picked by an exact match on screen height, so a height of 854 uses main_854 and
   * any unlisted height falls back to R.layout.main.
   */
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    int i = R.layout.main;
    switch(AppConfig.screenHeight)
    {
    case 800:
      i = R.layout.main_800;
      break;
    case 320:
      i = R.layout.main_320;
      break;
    case 854:
      i = R.layout.main_854;
      break;
    case 960:
      i = R.layout.main_960;
      break;
    }
    setContentView(i);
    // filterEdit and firstLogin must be set before loadContacts, because that method reads both.
    this.filterEdit = (EditText)findViewById(R.id.filter_edittext);
    this.filterEdit.addTextChangedListener(new SearchTextWatcher(this));
    this.firstLogin = getIntent().getBooleanExtra("isFirstLogin", false);
    loadContacts();
    if (this.service == null)
    {
      Intent localIntent = new Intent().setClass(this, PoCService.class);
      // Binds through the application context with this activity as the ServiceConnection;
      // onServiceConnected then reloads the current tab.
      getApplicationContext().bindService(localIntent, this, Context.BIND_AUTO_CREATE);
    }
    this.contactButton = ((ImageButton)findViewById(R.id.contact_button));
    this.contactButton.setOnFocusChangeListener(new ContactTabFocusListener(this));
    this.contactButton.getBackground().setLevel(1);
    this.contactButton.setOnClickListener(new ContactTabClickListener(this));
    this.groupButton = ((ImageButton)findViewById(R.id.group_button));
    this.groupButton.setOnFocusChangeListener(new GroupTabFocusListener(this));
    this.groupButton.getBackground().setLevel(0);
    this.groupButton.setOnClickListener(new GroupTabClickListener(this));
    this.talkButton = ((ImageButton)findViewById(R.id.talk_button));
    this.talkButton.setOnFocusChangeListener(new ActiveCallsTabFocusListener(this));
    this.talkButton.getBackground().setLevel(0);
    this.talkButton.setOnClickListener(new ActiveCallsTabClickListener(this));
    this.contactCallButton = ((ImageButton)findViewById(R.id.contact_call_button));
    this.contactCallButton.setOnClickListener(new StartCallClickListener(this));
  }

  /**
   * The ids are menu item ids forwarded by onOptionsItemSelected through showDialog, and an
   * unmatched id returns null. Managed dialogs are built once per id and cached, so the account
   * list and choices below persist across later openings.
   */
  protected Dialog onCreateDialog(int paramInt)
  {
    Dialog localDialog = null;
    switch (paramInt) 
    {
    default:
      break;
    case R.id.main_menu_create_contact:
      localDialog = new AlertDialogBuilder(this).setTitle(R.string.menu_select_title).setItems(R.array.menu_new_contact, new MainMenuClickListener(this)).create();

      break;
    case R.id.main_menu_invite_friends:
       List localList = new AccountManager(getApplication())
              .open().listAccounts(0);

      // Shared by the check listener, which records the choices, and the confirm listener, which
      // reads them.
      final ArrayList localArrayList = new ArrayList();
      localDialog = new AlertDialogBuilder(this).setTitle(R.string.menu_select_title).setMultiChoiceItems(localList, new ContactCheckListener(this,localArrayList)).setPositiveButton(R.string.alert_dialog_ok, new InviteConfirmListener(this,localArrayList)).setNegativeButton(R.string.alert_dialog_cancel, new DialogDismissListener(this)).create();
      break;
    case R.id.main_menu_create_group:
      localDialog = createGroupDialog(R.string.menu_create_group, null);
      
      break;
    }
    return localDialog;
  }
  
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    getMenuInflater().inflate(R.menu.main, paramMenu);
    return true;
  }
  
  protected void onDestroy()
  {
    super.onDestroy();
  }
  
  /**
   * Every item other than settings is treated as a dialog id for onCreateDialog.
   */
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    if (R.id.main_menu_setting == paramMenuItem.getItemId()) {
      startActivity(new Intent(this, Setting.class));
    } else {
      showDialog(paramMenuItem.getItemId());
    }
    return true;
  }
  
  /**
   * Must mirror onResume exactly, since unregisterReceiver throws IllegalArgumentException for a
   * receiver that is not registered.
   */
  protected void onPause()
  {
    super.onPause();
    unregisterReceiver(this.listUpdateReceiver);
    unregisterReceiver(this.presenceReceiver);
    unregisterReceiver(this.logoutReceiver);
  }
  
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem localMenuItem1 = paramMenu.findItem(R.id.main_menu_create_contact);
    MenuItem localMenuItem2 = paramMenu.findItem(R.id.main_menu_create_group);
    switch (this.tab) 
    {
    default:
      // Returning false keeps the menu from being shown when the tab value is unrecognised.
      return false;
    case 1:
      localMenuItem1.setVisible(true);
      localMenuItem2.setVisible(false);
      break;
    case 2:
      localMenuItem1.setVisible(false);
      localMenuItem2.setVisible(true);
      break;
    case 3:
      localMenuItem1.setVisible(false);
      localMenuItem2.setVisible(false);
      break;
    }
    return true;
  }
  
  /**
   * Reloading here refreshes the visible tab when returning from Setting or another activity.
   */
  protected void onResume()
  {
    super.onResume();
    registerAppReceiver(this.listUpdateReceiver, "orange.poc.client.android.ContactList");
    registerAppReceiver(this.listUpdateReceiver, "orange.poc.client.android.GroupList");
    registerAppReceiver(this.presenceReceiver, "orange.poc.client.android.presenceChange");
    registerAppReceiver(this.logoutReceiver, "orange.poc.client.android.Logout");
    switch (this.tab)
    {
    default:
      break;
    case 1:
      loadContacts();
      break;
    case 2:
      loadGroups();
      break;
    case 3:
      loadServiceGroups();
    }
  }
  
  /**
   * Triggers the first load of the active groups on tab 3, since loadServiceGroups does nothing
   * before the service is connected.
   */
  public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
  {
    super.onServiceConnected(paramComponentName, paramIBinder);
    switch (this.tab) 
    {
    default:
      break;
    case 1:
      loadContacts();
      break;
    case 2:
      loadGroups();
      break;
    case 3:
      loadServiceGroups();
    }
  }
  
  public void onServiceDisconnected(ComponentName paramComponentName) {}

  /**
   * The RECEIVER_NOT_EXPORTED flag exists only from API 33 and keeps these app-internal broadcasts
   * from being delivered by other apps; older versions use the two-argument overload.
   */
  private void registerAppReceiver(BroadcastReceiver receiver, String action)
  {
    IntentFilter filter = new IntentFilter(action);
    if (Build.VERSION.SDK_INT >= 33) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }
}
