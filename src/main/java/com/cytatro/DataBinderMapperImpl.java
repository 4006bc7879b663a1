/*
 * Maps Android layout resource ids and view tag strings to the generated data binding classes for
 * the app's layouts. A caller passes a layout id and an inflated root view. getDataBinder turns
 * the id into a small internal number through INTERNAL_LAYOUT_ID_LOOKUP, switches on that number,
 * and checks the root view's tag against the expected tag string before it builds the matching
 * binding. getLayoutId works the other way, turning a tag string into a layout id through
 * InnerLayoutIdLookup. Both tables are static and filled once when their class loads, and they
 * must stay in step with each other and with the switch cases.
 */
package com.cytatro;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cytatro.databinding.ActivityAlarmNotWorkingBinding;
import com.cytatro.databinding.ActivityBackupBinding;
import com.cytatro.databinding.ActivityBdayBinding;
import com.cytatro.databinding.ActivityBdayImportBinding;
import com.cytatro.databinding.ActivityBzDetailsBinding;
import com.cytatro.databinding.ActivityBzDetailsRtlBinding;
import com.cytatro.databinding.ActivityCalendarDayBinding;
import com.cytatro.databinding.ActivityCompletedBinding;
import com.cytatro.databinding.ActivityContactUsBinding;
import com.cytatro.databinding.ActivityGcalImportBinding;
import com.cytatro.databinding.ActivityGoProBinding;
import com.cytatro.databinding.ActivityHelpUsTranslateBinding;
import com.cytatro.databinding.ActivityMainActivatedBinding;
import com.cytatro.databinding.ActivityMainBinding;
import com.cytatro.databinding.ActivityMainImportBinding;
import com.cytatro.databinding.ActivitySendReminderPreviewBinding;
import com.cytatro.databinding.ActivitySubscriptionBinding;
import com.cytatro.databinding.ActivitySyncAuthBinding;
import com.cytatro.databinding.ActivitySyncPreviewBinding;
import com.cytatro.databinding.ActivityWidgetConfigureBinding;
import com.cytatro.databinding.DialogAddOptionsBinding;
import com.cytatro.databinding.FragmentBzlistBinding;
import com.cytatro.databinding.FragmentCalendarBinding;
import com.cytatro.databinding.FragmentMoreBinding;
import com.cytatro.databinding.GoProSlideMainBinding;

import com.cytatro.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * For getDataBinder to return a binding for a layout, that layout needs a constant, a put in the
 * static block, a case in the switch and a tag entry in InnerLayoutIdLookup.sKeys; leaving out any
 * one of these makes the lookup return null or throw.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Internal switch keys, numbered 1 through 24 with no gaps or repeats. Starting at 1 matters
   * because SparseIntArray.get returns 0 for a key it does not hold, so 0 is kept free to mean a
   * layout this mapper does not know.
   */
  private static final int LAYOUT_ACTIVITYALARMNOTWORKING = 1;

  private static final int LAYOUT_ACTIVITYBACKUP = 2;

  private static final int LAYOUT_ACTIVITYBDAY = 3;

  private static final int LAYOUT_ACTIVITYBDAYIMPORT = 4;

  private static final int LAYOUT_ACTIVITYBZDETAILS = 5;

  private static final int LAYOUT_ACTIVITYCALENDARDAY = 6;

  private static final int LAYOUT_ACTIVITYCOMPLETED = 7;

  private static final int LAYOUT_ACTIVITYCONTACTUS = 8;

  private static final int LAYOUT_ACTIVITYGCALIMPORT = 9;

  private static final int LAYOUT_ACTIVITYGOPRO = 10;

  private static final int LAYOUT_ACTIVITYHELPUSTRANSLATE = 11;

  private static final int LAYOUT_ACTIVITYMAIN = 12;

  private static final int LAYOUT_ACTIVITYMAINACTIVATED = 13;

  private static final int LAYOUT_ACTIVITYMAINIMPORT = 14;

  private static final int LAYOUT_ACTIVITYSENDREMINDERPREVIEW = 15;

  private static final int LAYOUT_ACTIVITYSUBSCRIPTION = 16;

  private static final int LAYOUT_ACTIVITYSYNCAUTH = 17;

  private static final int LAYOUT_ACTIVITYSYNCPREVIEW = 18;

  private static final int LAYOUT_ACTIVITYWIDGETCONFIGURE = 19;

  private static final int LAYOUT_DIALOGADDOPTIONS = 20;

  private static final int LAYOUT_FRAGMENTBZLIST = 21;

  private static final int LAYOUT_FRAGMENTCALENDAR = 22;

  private static final int LAYOUT_FRAGMENTMORE = 23;

  private static final int LAYOUT_GOPROSLIDEMAIN = 24;

  /**
   * Maps an R.layout id to one of the internal keys above; the initial capacity of 24 matches the
   * number of entries. The field is public and mutable, so a put anywhere else would change which
   * layouts getDataBinder handles.
   */
  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(24);

  static {
    // Each resource id is paired with its own constant; putting the same resource id twice would
    // replace the earlier pairing and leave one switch case unreachable.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_alarm_not_working, LAYOUT_ACTIVITYALARMNOTWORKING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_backup, LAYOUT_ACTIVITYBACKUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_bday, LAYOUT_ACTIVITYBDAY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_bday_import, LAYOUT_ACTIVITYBDAYIMPORT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_bz_details, LAYOUT_ACTIVITYBZDETAILS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_calendar_day, LAYOUT_ACTIVITYCALENDARDAY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_completed, LAYOUT_ACTIVITYCOMPLETED);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_contact_us, LAYOUT_ACTIVITYCONTACTUS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_gcal_import, LAYOUT_ACTIVITYGCALIMPORT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_go_pro, LAYOUT_ACTIVITYGOPRO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_help_us_translate, LAYOUT_ACTIVITYHELPUSTRANSLATE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_main, LAYOUT_ACTIVITYMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_main_activated, LAYOUT_ACTIVITYMAINACTIVATED);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_main_import, LAYOUT_ACTIVITYMAINIMPORT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_send_reminder_preview, LAYOUT_ACTIVITYSENDREMINDERPREVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_subscription, LAYOUT_ACTIVITYSUBSCRIPTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_sync_auth, LAYOUT_ACTIVITYSYNCAUTH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_sync_preview, LAYOUT_ACTIVITYSYNCPREVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_widget_configure, LAYOUT_ACTIVITYWIDGETCONFIGURE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_add_options, LAYOUT_DIALOGADDOPTIONS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_bzlist, LAYOUT_FRAGMENTBZLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_calendar, LAYOUT_FRAGMENTCALENDAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_more, LAYOUT_FRAGMENTMORE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.go_pro_slide_main, LAYOUT_GOPROSLIDEMAIN);
  }

  /**
   * Names one dependency, the data binding library's base adapters mapper. A new list with
   * capacity 1 is built on each call.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Builds the binding for a single root view. A lookup result of 0 means an unknown layout, and
   * the method returns null without reading the view. For a known layout the view must carry a
   * tag, or a RuntimeException is thrown. The tag must then equal the expected string, or an
   * IllegalArgumentException names the layout and the tag it received. Example:
   * R.layout.activity_backup gives key 2, and a tag of "layout/activity_backup_0" yields a new
   * ActivityBackupBinding; any other tag throws.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read only after the key check, so views of unknown layouts may have no tag at
      // all.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case calls equals on the string literal, so a tag that is not a String never matches
      // and falls through to that case's exception.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYALARMNOTWORKING: {
          if ("layout/activity_alarm_not_working_0".equals(tag)) {
            return new ActivityAlarmNotWorkingBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_alarm_not_working is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYBACKUP: {
          if ("layout/activity_backup_0".equals(tag)) {
            return new ActivityBackupBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_backup is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYBDAY: {
          if ("layout/activity_bday_0".equals(tag)) {
            return new ActivityBdayBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_bday is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYBDAYIMPORT: {
          if ("layout/activity_bday_import_0".equals(tag)) {
            return new ActivityBdayImportBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_bday_import is invalid. Received: " + tag);
        }
        // This is the only case with two accepted tags. The default tag builds
        // ActivityBzDetailsBinding and the layout-iw-ldrtl tag builds ActivityBzDetailsRtlBinding,
        // so one layout id yields a different binding class depending on the tag the view carries.
        case  LAYOUT_ACTIVITYBZDETAILS: {
          if ("layout/activity_bz_details_0".equals(tag)) {
            return new ActivityBzDetailsBinding(component, view);
          }
          if ("layout-iw-ldrtl/activity_bz_details_0".equals(tag)) {
            return new ActivityBzDetailsRtlBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_bz_details is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCALENDARDAY: {
          if ("layout/activity_calendar_day_0".equals(tag)) {
            return new ActivityCalendarDayBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_calendar_day is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCOMPLETED: {
          if ("layout/activity_completed_0".equals(tag)) {
            return new ActivityCompletedBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_completed is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCONTACTUS: {
          if ("layout/activity_contact_us_0".equals(tag)) {
            return new ActivityContactUsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_contact_us is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYGCALIMPORT: {
          if ("layout/activity_gcal_import_0".equals(tag)) {
            return new ActivityGcalImportBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_gcal_import is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYGOPRO: {
          if ("layout/activity_go_pro_0".equals(tag)) {
            return new ActivityGoProBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_go_pro is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYHELPUSTRANSLATE: {
          if ("layout/activity_help_us_translate_0".equals(tag)) {
            return new ActivityHelpUsTranslateBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_help_us_translate is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMAIN: {
          if ("layout/activity_main_0".equals(tag)) {
            return new ActivityMainBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMAINACTIVATED: {
          if ("layout/activity_main_activated_0".equals(tag)) {
            return new ActivityMainActivatedBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_main_activated is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMAINIMPORT: {
          if ("layout/activity_main_import_0".equals(tag)) {
            return new ActivityMainImportBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_main_import is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSENDREMINDERPREVIEW: {
          if ("layout/activity_send_reminder_preview_0".equals(tag)) {
            return new ActivitySendReminderPreviewBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_send_reminder_preview is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSUBSCRIPTION: {
          if ("layout/activity_subscription_0".equals(tag)) {
            return new ActivitySubscriptionBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_subscription is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSYNCAUTH: {
          if ("layout/activity_sync_auth_0".equals(tag)) {
            return new ActivitySyncAuthBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_sync_auth is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSYNCPREVIEW: {
          if ("layout/activity_sync_preview_0".equals(tag)) {
            return new ActivitySyncPreviewBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_sync_preview is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYWIDGETCONFIGURE: {
          if ("layout/activity_widget_configure_0".equals(tag)) {
            return new ActivityWidgetConfigureBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_widget_configure is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGADDOPTIONS: {
          if ("layout/dialog_add_options_0".equals(tag)) {
            return new DialogAddOptionsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_add_options is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTBZLIST: {
          if ("layout/fragment_bzlist_0".equals(tag)) {
            return new FragmentBzlistBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_bzlist is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCALENDAR: {
          if ("layout/fragment_calendar_0".equals(tag)) {
            return new FragmentCalendarBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_calendar is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMORE: {
          if ("layout/fragment_more_0".equals(tag)) {
            return new FragmentMoreBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_more is invalid. Received: " + tag);
        }
        case  LAYOUT_GOPROSLIDEMAIN: {
          if ("layout/go_pro_slide_main_0".equals(tag)) {
            return new GoProSlideMainBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for go_pro_slide_main is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids absent from the lookup, because each of the 24 keys has a case
    // that either returns or throws.
    return null;
  }

  /**
   * Multi-view overload. It returns null for a null or empty array. For a known layout it requires
   * a tag on the first view and throws a RuntimeException when that tag is missing. On every path
   * that does not throw, the result is null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Reverse lookup from a tag string to an R.layout id. It returns 0 for a null tag or for a tag
   * not in sKeys. Both activity_bz_details tags give the same id, so the tag, not the id, decides
   * between the two binding classes.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // Unboxing a null Integer would throw a NullPointerException, which is why the null check
    // comes before the return.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Because it is a separate nested class, its static block runs on the first access to sKeys, not
   * when DataBinderMapperImpl loads.
   */
  public static class InnerLayoutIdLookup {
    /**
     * Holds 25 entries, one more than the number of layouts, because activity_bz_details is listed
     * under two tags. Tags have the form folder/name_0 and match the strings that getDataBinder
     * compares against.
     */
    public static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(25);

    static {
      sKeys.put("layout/activity_alarm_not_working_0", R.layout.activity_alarm_not_working);
      sKeys.put("layout/activity_backup_0", R.layout.activity_backup);
      sKeys.put("layout/activity_bday_0", R.layout.activity_bday);
      sKeys.put("layout/activity_bday_import_0", R.layout.activity_bday_import);
      sKeys.put("layout/activity_bz_details_0", R.layout.activity_bz_details);
      // Second tag for the same layout id. It must stay paired with the matching equals check in
      // the LAYOUT_ACTIVITYBZDETAILS case, or getLayoutId and getDataBinder would disagree.
      sKeys.put("layout-iw-ldrtl/activity_bz_details_0", R.layout.activity_bz_details);
      sKeys.put("layout/activity_calendar_day_0", R.layout.activity_calendar_day);
      sKeys.put("layout/activity_completed_0", R.layout.activity_completed);
      sKeys.put("layout/activity_contact_us_0", R.layout.activity_contact_us);
      sKeys.put("layout/activity_gcal_import_0", R.layout.activity_gcal_import);
      sKeys.put("layout/activity_go_pro_0", R.layout.activity_go_pro);
      sKeys.put("layout/activity_help_us_translate_0", R.layout.activity_help_us_translate);
      sKeys.put("layout/activity_main_0", R.layout.activity_main);
      sKeys.put("layout/activity_main_activated_0", R.layout.activity_main_activated);
      sKeys.put("layout/activity_main_import_0", R.layout.activity_main_import);
      sKeys.put("layout/activity_send_reminder_preview_0", R.layout.activity_send_reminder_preview);
      sKeys.put("layout/activity_subscription_0", R.layout.activity_subscription);
      sKeys.put("layout/activity_sync_auth_0", R.layout.activity_sync_auth);
      sKeys.put("layout/activity_sync_preview_0", R.layout.activity_sync_preview);
      sKeys.put("layout/activity_widget_configure_0", R.layout.activity_widget_configure);
      sKeys.put("layout/dialog_add_options_0", R.layout.dialog_add_options);
      sKeys.put("layout/fragment_bzlist_0", R.layout.fragment_bzlist);
      sKeys.put("layout/fragment_calendar_0", R.layout.fragment_calendar);
      sKeys.put("layout/fragment_more_0", R.layout.fragment_more);
      sKeys.put("layout/go_pro_slide_main_0", R.layout.go_pro_slide_main);
    }
  }
}
