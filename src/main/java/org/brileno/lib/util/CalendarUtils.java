/*
 * Writes titled events with an alert into the device calendar through the CalendarContract
 * provider, and deletes events by title near a given time. addCalendarEventRemind first asks
 * checkAndAddCalendarAccount for a calendar id, then inserts the event, then its reminder, and
 * tells the listener which of the three steps failed. deleteCalendarEventPreviousAndLater only
 * logs failures. All methods are static and keep no state.
 */
package org.brileno.lib.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import java.util.TimeZone;

/**
 * Events and reminders in the Android calendar. Callers hold READ_CALENDAR and WRITE_CALENDAR.
 */
public class CalendarUtils
{
  /**
   * Used as the name, account name, display name and owner of the local calendar created when none
   * exists.
   */
  private static final String ACCOUNT_NAME = "coberim";
  /**
   * One day in milliseconds, held as a long so the delete window arithmetic stays in long.
   */
  private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

  public interface onCalendarRemindListener
  {
    enum Status
    {
      _CALENDAR_ERROR, _EVENT_ERROR, _REMIND_ERROR
    }

    void onSuccess();

    void onFailed(Status status);
  }

  /**
   * The first calendar found, else a new local one. Returns -1 when neither works.
   */
  private static long checkAndAddCalendarAccount(Context context)
  {
    ContentResolver resolver = context.getContentResolver();
    Cursor cursor = resolver.query(Calendars.CONTENT_URI, new String[] { Calendars._ID }, null, null, null);
    try
    {
      // Any existing calendar is reused, whatever its account; the finally block closes the cursor
      // even on this early return.
      if (cursor != null && cursor.moveToFirst())
      {
        return cursor.getLong(0);
      }
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
    }

    ContentValues values = new ContentValues();
    values.put(Calendars.NAME, ACCOUNT_NAME);
    values.put(Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
    values.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
    values.put(Calendars.CALENDAR_DISPLAY_NAME, ACCOUNT_NAME);
    values.put(Calendars.OWNER_ACCOUNT, ACCOUNT_NAME);
    values.put(Calendars.VISIBLE, 1);
    values.put(Calendars.SYNC_EVENTS, 1);
    values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
    values.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
    // Inserting a calendar needs sync-adapter rights, so the URI marks the caller as sync adapter
    // and names the local account the row belongs to.
    Uri uri = Calendars.CONTENT_URI.buildUpon()
        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
        .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
        .build();
    Uri result = resolver.insert(uri, values);
    // parseId reads the new calendar's id from the end of the returned URI.
    return result == null ? -1 : ContentUris.parseId(result);
  }

  /**
   * Deletes the events with this title that start from a day before to two days after time.
   */
  public static void deleteCalendarEventPreviousAndLater(Context context, String title, long time)
  {
    try
    {
      // For time T, events starting from T minus 86,400,000 ms to T plus 172,800,000 ms, both ends
      // included, are removed.
      context.getContentResolver().delete(Events.CONTENT_URI,
          Events.TITLE + "=? and " + Events.DTSTART + " between ? and ?",
          new String[] { title, String.valueOf(time - DAY_MILLIS), String.valueOf(time + 2 * DAY_MILLIS) });
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Adds the event and an alert remindDays days before its start.
   */
  public static void addCalendarEventRemind(Context context, String title, String description, long begin, long end,
      int remindDays, onCalendarRemindListener listener)
  {
    // status moves forward before each step, so a failure or exception reports the last step
    // reached: no calendar, no event, or no reminder.
    onCalendarRemindListener.Status status = onCalendarRemindListener.Status._CALENDAR_ERROR;
    try
    {
      long calendarId = checkAndAddCalendarAccount(context);
      if (calendarId >= 0)
      {
        status = onCalendarRemindListener.Status._EVENT_ERROR;
        ContentValues event = new ContentValues();
        event.put(Events.CALENDAR_ID, calendarId);
        event.put(Events.TITLE, title);
        event.put(Events.DESCRIPTION, description);
        event.put(Events.DTSTART, begin);
        event.put(Events.DTEND, end);
        event.put(Events.HAS_ALARM, 1);
        event.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        Uri eventUri = context.getContentResolver().insert(Events.CONTENT_URI, event);
        if (eventUri != null)
        {
          status = onCalendarRemindListener.Status._REMIND_ERROR;
          ContentValues reminder = new ContentValues();
          reminder.put(Reminders.EVENT_ID, ContentUris.parseId(eventUri));
          // Lead time in minutes: remindDays 2 gives 2 * 24 * 60 = 2880, and 0 alerts at the
          // start.
          reminder.put(Reminders.MINUTES, remindDays * 24 * 60);
          reminder.put(Reminders.METHOD, Reminders.METHOD_ALERT);
          if (context.getContentResolver().insert(Reminders.CONTENT_URI, reminder) != null)
          {
            if (listener != null)
            {
              listener.onSuccess();
            }
            // Returning here keeps a finished add from reaching onFailed below.
            return;
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Reached on a -1 calendar id, a null insert result or any exception; a null listener hears
    // nothing.
    if (listener != null)
    {
      listener.onFailed(status);
    }
  }
}
