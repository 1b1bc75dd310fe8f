/*
 * Runs one numbered menu action against the main activity and returns its result through invoke.
 * Actions 0 to 21 open system settings screens, start or stop the hotspot, read or change the
 * feature flag, or return state as text. Any other number, including a negative one, opens the
 * default-apps settings. Query actions return their own value, and actions run only for their
 * effect return Unit.INSTANCE. invoke rethrows whatever the action throws, checked exceptions
 * included, without wrapping it.
 */
package unnamed;

import android.content.Intent;
import android.os.Build;
import android.text.Editable;

import com.renvaro.app.MainActivity;
import com.renvaro.app.hotspot.HotSpotService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MenuActionTask extends BaseTask implements ResultTask {
   public final int action;
   public final MainActivity activity;

   public MenuActionTask(MainActivity activity, int action) {
      super(0);
      this.action = action;
      this.activity = activity;
   }

   /**
    * A case that breaks falls through to the final return of Unit.INSTANCE, and a case that
    * returns a value skips it, so callers receive either that value or Unit.
    */
   private Object runAction(int action, MainActivity activity) throws Exception {
      switch (action) {
         case 0:
            MainActivity.openConnectionSettings(activity);
            break;
         case 1:
            activity.openSettingsAction("android.settings.DATA_ROAMING_SETTINGS");
            break;
         case 2:
            try {
               Intent i = (new Intent("android.intent.action.MAIN")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               String packageName;
               String componentName;
               // Up to API level 29 the radio info screen is looked up in the settings package,
               // and on later levels in the phone package. If the activity can't be started, the
               // exception is caught and a message is shown, so this action never fails.
               if (Build.VERSION.SDK_INT <= 29) {
                  packageName = "com.android.settings";
                  componentName = "com.android.settings.RadioInfo";
               } else {
                  packageName = "com.android.phone";
                  componentName = "com.android.phone.settings.RadioInfo";
               }

               i.setClassName(packageName, componentName);
               activity.startActivity(i);
            } catch (Exception e) {
               activity.showMessage("Indisponível neste aparelho");
            }
            break;
         case 3:
            MainActivity.openAppSettings(activity);
            break;
         case 4:
            activity.startHotSpot();
            break;
         case 5:
            // The hotspot is stopped by sending the stop action to HotSpotService. The page's
            // tcHotSpotStateListener is then told STOPPED and a message is shown.
            Intent i = (new Intent(activity, HotSpotService.class)).setAction("com.renvaro.app.HOTSPOT_STOP");
            activity.startService(i);
            activity.dispatchJsEvent("tcHotSpotStateListener", "STOPPED");
            activity.showMessage(Strings.getString("LBL_HOTSPOT_DEACTIVATED", "HotSpot desativado"));
            break;
         case 6:
            // The flag is returned as the string "true" or "false", not as a Boolean.
            return activity.isFeatureEnabled() ? "true" : "false";
         case 7:
            return activity.getSavedPref("pass");
         case 8:
            MainActivity.setFeatureEnabled(activity, true);
            break;
         case 9:
            MainActivity.setFeatureEnabled(activity, false);
            break;
         case 10:
            return activity.isAvailable() ? "true" : "false";
         case 11:
            // Returns the input field's trimmed text. It returns an empty string when any step
            // yields null, so the result is never null.
            Editable text = activity.binding.inputField.getText();
            String result = "";
            if (text != null) {
               String raw = text.toString();
               if (raw != null) {
                  String trimmed = StringUtils.trim(raw).toString();
                  if (trimmed != null) {
                     result = trimmed;
                  }
               }
            }

            return result;
         case 12:
            return activity.getCurrentState();
         case 13:
            Iterable configs = activity.getConfigs();
            // First pass: each config is put in a list under its groupId. LinkedHashMap keeps the
            // groups in the order they first appear, and each list keeps the order the configs
            // arrived in.
            LinkedHashMap configsByGroup = new LinkedHashMap();
            Iterator configIterator = configs.iterator();

            while(configIterator.hasNext()) {
               Object config = configIterator.next();
               Object existing = configsByGroup.get(((ServerConfig)config).groupId);
               Object groupList;
               if (existing == null) {
                  groupList = new ArrayList();
                  configsByGroup.put(((ServerConfig)config).groupId, groupList);
               } else {
                  groupList = existing;
               }

               ((List)groupList).add(config);
            }

            Iterable groups = activity.groups;
            // The ids of all known groups go into a set, which the second pass uses to find
            // configs whose group is unknown.
            ArrayList groupIds = new ArrayList(CollectionUtil.sizeOrDefault(groups));

            for(MenuGroup group : (Iterable<MenuGroup>)groups) {
               groupIds.add(group.id);
            }

            Set groupIdSet = SetUtils.toSet(groupIds);
            JSONArray array = new JSONArray();

            // Groups are emitted in SortComparator(3) order, with each group's configs sorted by
            // SortComparator(5). A group with no configs is skipped, so every object in the array
            // has at least one item.
            for(MenuGroup group : (List<MenuGroup>)SetUtils.sortedWith(activity.groups, new SortComparator(3))) {
               List groupConfigs = (List)configsByGroup.get(group.id);
               if (groupConfigs == null) {
                  groupConfigs = EmptyLists.INSTANCE;
               }

               List sortedConfigs = SetUtils.sortedWith(groupConfigs, new SortComparator(5));
               if (!sortedConfigs.isEmpty()) {
                  JSONArray items = new JSONArray();
                  Iterator itemIterator = sortedConfigs.iterator();

                  while(itemIterator.hasNext()) {
                     items.put(MainActivity.configToJson((ServerConfig)itemIterator.next()));
                  }

                  array.put((new JSONObject()).put("id", group.id).put("name", group.name).put("color", group.color).put("sorter", group.sorter).put("items", items));
               }
            }

            // Configs whose group is not among the known groups go into a separate section.
            ArrayList ungrouped = new ArrayList();
            // configs is iterated a second time here, so the Iterable from getConfigs must support
            // more than one traversal. Otherwise this pass sees nothing.
            Iterator remaining = configs.iterator();

            while(remaining.hasNext()) {
               Object config = remaining.next();
               if (!groupIdSet.contains(((ServerConfig)config).groupId)) {
                  ungrouped.add(config);
               }
            }

            List sortedUngrouped = SetUtils.sortedWith(ungrouped, new SortComparator(4));
            if (!sortedUngrouped.isEmpty()) {
               JSONArray items = new JSONArray();
               Iterator itemIterator = sortedUngrouped.iterator();

               while(itemIterator.hasNext()) {
                  items.put(MainActivity.configToJson((ServerConfig)itemIterator.next()));
               }

               // The unknown-group section always comes after every known group and carries id 0,
               // an empty color and sorter 0. For example, with configs in groups 1 and 7 and only
               // group 1 known, the result is group 1's object followed by this section holding
               // the group-7 configs.
               array.put((new JSONObject()).put("id", 0).put("name", Strings.getString("LBL_CONFIG_TITLE", "Configuração")).put("color", "").put("sorter", 0).put("items", items));
            }

            return array.toString();
         case 14:
            // Toggles the hotspot: it is stopped the same way as action 5 when the service reports
            // running, and started otherwise.
            if (HotSpotService.running) {
               Intent intent = (new Intent(activity, HotSpotService.class)).setAction("com.renvaro.app.HOTSPOT_STOP");
               activity.startService(intent);
               activity.dispatchJsEvent("tcHotSpotStateListener", "STOPPED");
               activity.showMessage(Strings.getString("LBL_HOTSPOT_DEACTIVATED", "HotSpot desativado"));
            } else {
               activity.startHotSpot();
            }
            break;
         case 15:
            // Behaves exactly like action 14.
            if (HotSpotService.running) {
               Intent intent = (new Intent(activity, HotSpotService.class)).setAction("com.renvaro.app.HOTSPOT_STOP");
               activity.startService(intent);
               activity.dispatchJsEvent("tcHotSpotStateListener", "STOPPED");
               activity.showMessage(Strings.getString("LBL_HOTSPOT_DEACTIVATED", "HotSpot desativado"));
            } else {
               activity.startHotSpot();
            }
            break;
         case 16:
            // Flips the feature flag. Action 17 does the same.
            MainActivity.setFeatureEnabled(activity, !activity.isFeatureEnabled());
            break;
         case 17:
            MainActivity.setFeatureEnabled(activity, !activity.isFeatureEnabled());
            break;
         case 18:
            MainActivity.openConnectionSettings(activity);
            break;
         case 19:
            activity.openSettingsAction("android.settings.DATA_ROAMING_SETTINGS");
            break;
         case 20:
            MainActivity.openNetworkSettings(activity);
            break;
         case 21:
            MainActivity.openSystemSettings(activity);
            break;
         default:
            try {
               // If the default-apps settings screen can't be opened, openAppSettings is used
               // instead.
               Intent intent = new Intent("android.settings.MANAGE_DEFAULT_APPS_SETTINGS");
               activity.startActivity(intent);
            } catch (Exception e) {
               MainActivity.openAppSettings(activity);
            }
      }

      return Unit.INSTANCE;
   }

   @Override
   public final Object invoke() {
      try {
         // Exceptions are passed through rethrow, so the checked exceptions of runAction reach the
         // caller as they are, without being declared.
         return this.runAction(this.action, this.activity);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Rethrows any throwable, checked ones included, unchanged and unwrapped.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // Because of erasure, the cast to T does no check at run time, so the original throwable is
      // thrown. The RuntimeException return type only lets callers write throw rethrow(...).
      throw (T) thrown;
   }
}
