/*
 * Backs up the reminder rows of the content provider to a JSON file named backup.bzr in the public
 * Downloads folder, and restores them from it. A button click checks the storage permission, then
 * tryBackup or tryRestore checks the storage state and the file and may ask for confirmation
 * through dialogs whose positive answers arrive in onPositive. The chosen path then runs
 * BackupTask or RestoreTask off the main thread. A cursor loader keeps localReminderCount current
 * so that a restore can warn when reminders already exist. Both tasks protect the file with an MD5
 * digest of the save time and the earliest reminder creation date, written on backup and
 * recomputed on restore.
 */
package app.backup

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import app.date.DateUtils.TimeWrapper
import app.date.HashUtils
import app.date.Prefs
import app.dialog.ConfirmDialogFragment.ConfirmDialogCallback
import app.dialog.DialogHelper
import app.provider.BzzzContract
import app.reminder.list.GsonFragment
import app.sync.handler.MergeBzzzHandler
import androidx.core.content.ContextCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import com.cytatro.io.model.Bzzz
import com.cytatro.io.model.User
import com.cytatro.io.model.BZResponse
import com.cytatro.pro.R
import com.cytatro.service.AlarmService
import com.cytatro.ux.MainActivity
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Calendar
import java.util.GregorianCalendar

class BackupFragment : GsonFragment(), LoaderManager.LoaderCallbacks<Cursor>, ConfirmDialogCallback {
  private lateinit var btnBackup: Button
  private lateinit var btnRestore: Button
  /**
   * Row count from loader 1; it stays 0 until the first load finishes, so a restore started before
   * then skips the existing-reminders warning.
   */
  private var localReminderCount: Int = 0

  /**
   * Both listeners hold the fragment weakly and are created once per fragment instance, so they
   * still work when onCreateView runs again and rebinds them.
   */
  private val backupClickListener = BackupClickListener(this)
  private val restoreClickListener = RestoreClickListener(this)

  /**
   * Request code 1 comes from BackupClickListener and code 2 from RestoreClickListener; a denied
   * or cancelled request with empty grantResults does nothing, so the user must click again.
   */
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
      grantResults: IntArray) {
    when (requestCode) {
      1 -> {
        if (grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          tryBackup()
        }
        return
      }
      2 -> {
        if (grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          tryRestore()
        }
        return
      }
    }
  }

  /**
   * Does nothing once the fragment is detached; the task keeps only a weak reference to the
   * activity.
   */
  fun startBackup() {
    val activity = activity ?: return
    BackupTask(activity).execute()
  }

  fun startRestore() {
    val activity = activity ?: return
    RestoreTask(activity).execute()
  }

  /**
   * Reached only once permission is granted; an existing backup.bzr raises a confirm dialog whose
   * positive answer reaches onPositive and then startBackup, which overwrites the file.
   */
  fun tryBackup() {
    if (!isExternalStorageReady) {
      DialogHelper.showOkDialogByRes(this@BackupFragment, REQ_OK_EXT_STORAGE_PROBLEM, R.string.backup_external_storage_problem)
      return
    }

    if (File(Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_DOWNLOADS), "backup.bzr").exists()) {

      DialogHelper.showConfirmDialogByRes(this@BackupFragment, REQ_CONFIRM_OVERWRITE_BACKUP,
          R.string.backup_file_already_exist, R.string.ok)
    } else {
      startBackup()
    }
  }

  /**
   * A restore needs mounted storage and an existing backup.bzr; if reminders are already loaded it
   * asks first, and a positive answer reaches startRestore through onPositive.
   */
  fun tryRestore() {
    if (!isExternalStorageReady) {
      DialogHelper.showOkDialogByRes(this@BackupFragment, REQ_OK_EXT_STORAGE_PROBLEM,
          R.string.backup_external_storage_problem)
      return
    }

    if (!File(Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_DOWNLOADS), "backup.bzr").exists()) {
      DialogHelper.showOkDialogByRes(this@BackupFragment, REQ_OK_NO_BACKUP_FILE,
          R.string.backup_file_does_not_exist)
      return
    }

    if (localReminderCount > 0) {
      DialogHelper.showConfirmDialogByRes(this@BackupFragment, REQ_PROCEED_ANYWAY_EXISTING_REMINDERS,
          R.string.backup_has_local_reminders, R.string.backup_proceed_anyway)
    } else {
      startRestore()
    }
  }

  /**
   * Has a side effect: it creates the Downloads directory when missing, so true means storage is
   * mounted and the directory either existed or was just made.
   */
  private val isExternalStorageReady: Boolean
    get() {
      val extStorageAvailable = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
      val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
      val exists = if (dir.exists()) true else dir.mkdirs()
      return extStorageAvailable && exists
    }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?): View? {
    val v = inflater.inflate(R.layout.fragment_backup, container, false)
    btnBackup = v.findViewById(R.id.btn1)!!
    btnRestore = v.findViewById(R.id.btn2)!!
    btnBackup.setOnClickListener(backupClickListener)
    btnRestore.setOnClickListener(restoreClickListener)
    // Loader 1 queries every reminder row to fill localReminderCount; any other id throws in all
    // three loader callbacks.
    loaderManager.initLoader(1, Bundle.EMPTY, this)

    return v
  }

  override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
    when (loader.id) {

      // moveToFirst returns false for an empty cursor, giving 0; otherwise the full row count is
      // taken, so 3 rows give 3.
      1  -> localReminderCount = if (data.moveToFirst()) data.count else 0

      else -> throw UnsupportedOperationException("No such loader with id=" + loader.id)
    }
  }

  override fun onLoaderReset(loader: Loader<Cursor>) {
    when (loader.id) {

      1    -> {
      }

      else -> throw UnsupportedOperationException("No such loader with id=" + loader.id)
    }
  }

  override fun onCreateLoader(loaderId: Int, args: Bundle?): Loader<Cursor> {
    val activity = activity ?: throw UnsupportedOperationException("Activity is null")
    return when (loaderId) {
      1   -> CursorLoader(activity, BzzzContract.bzzzUri, null, null, null, null)
      else -> throw UnsupportedOperationException("No such loader with id=" + loaderId)
    }
  }

  /**
   * Only the two confirm dialogs act here; the OK-only dialogs and every negative or neutral
   * answer are ignored.
   */
  override fun onPositive(requestCode: Int) {
    when (requestCode) {
      REQ_CONFIRM_OVERWRITE_BACKUP -> startBackup()
      REQ_PROCEED_ANYWAY_EXISTING_REMINDERS -> startRestore()
    }
  }

  override fun onNegative(requestCode: Int) {
  }

  override fun onNeutral(requestCode: Int) {
  }

  /**
   * Checks WRITE_EXTERNAL_STORAGE before restoring; if it is missing, the listener requests it
   * with code 2 so that onRequestPermissionsResult calls tryRestore once it is granted.
   */
  internal class RestoreClickListener(fragment: BackupFragment) : View.OnClickListener {
    private val fragmentRef: WeakReference<BackupFragment> = WeakReference(fragment)

    override fun onClick(view: View) {
      val fragment = fragmentRef.get() ?: return
      val activity = fragment.activity ?: return
      if (ContextCompat.checkSelfPermission(activity,
              WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
        fragment.tryRestore()
      } else {
        fragment.requestPermissions(arrayOf(WRITE_EXTERNAL_STORAGE), 2)
      }
    }
  }

  /**
   * Same flow as RestoreClickListener, but it uses request code 1 and leads to tryBackup.
   */
  internal class BackupClickListener(fragment: BackupFragment) : View.OnClickListener {
    private val fragmentRef: WeakReference<BackupFragment> = WeakReference(fragment)

    override fun onClick(view: View) {
      val fragment = fragmentRef.get() ?: return
      val activity = fragment.activity ?: return
      if (ContextCompat.checkSelfPermission(activity,
              WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
        fragment.tryBackup()
      } else {
        fragment.requestPermissions(arrayOf(WRITE_EXTERNAL_STORAGE), 1)
      }
    }
  }

  /**
   * An inner class so that onPreExecute and onPostExecute can reach the fragment's buttons; it
   * builds the JSON and writes the file on a background thread.
   */
  internal inner class BackupTask(activity: Activity) : AsyncTask<Void, Void, Boolean>() {
    private val activityRef: WeakReference<Activity> = WeakReference(activity)

    /**
     * Throws IOException when the activity is gone. Each row becomes a Bzzz whose userId and
     * creatorId are replaced by stub User objects holding only the id, while the earliest
     * dateCreated is tracked for the hash.
     */
    @Throws(IOException::class)
    private fun buildBackupJson(): String {
      val activity = activityRef.get() ?: throw IOException()
      val cursor = activity.contentResolver.query(BzzzContract.bzzzUri, null, null, null, null)

      var backupInstallDate: TimeWrapper? = null

      val bzzzList = ArrayList<Bzzz>()
      while (cursor != null && cursor.moveToNext()) {
        val bzzz = Bzzz(cursor)
        if (bzzz.userId != null) {
          val userId = bzzz.userId!!.toLong()
          val user = User()
          user.userId = userId
          bzzz.user = user
        }

        if (bzzz.creatorId != null) {
          val creatorId = bzzz.creatorId!!.toLong()
          val creator = User()
          creator.userId = creatorId
          bzzz.creator = creator
        }

        val date = TimeWrapper(bzzz.dateCreated)
        // Keeps the earliest creation date; it stays null when the table is empty, and the hash
        // then uses an empty date string.
        if (backupInstallDate == null || date.isBefore(backupInstallDate)) {
          backupInstallDate = date
        }

        bzzzList.add(bzzz)
      }

      cursor?.close()

      val resp = BZResponse()
      resp.bzzzs = bzzzList.toTypedArray()
      resp.autoDeleteDays = Prefs.Settings2(activity).autoDeleteDays
      resp.timestamp = System.currentTimeMillis()

      // integrity hash, checked again on restore
      val sum = resp.timestamp.toString() +
        (if (backupInstallDate != null) backupInstallDate.toIsoString() else "") +
        (resp.timestamp!! % 1000).toString()

      // The summed string is the timestamp, then the earliest date string, then the timestamp mod
      // 1000; a timestamp of 41234 with no rows gives "41234" + "" + "234" = "41234234".
      // isBackupValid rebuilds the same string.
      var hash: String? = null
      try {
        val digest = MessageDigest.getInstance("MD5")
        val digestPlain = digest.digest(sum.toByteArray(Charset.forName("UTF-8")))
        val digestHash = StringBuffer()
        // Each byte becomes two lowercase hex digits: masking to 0..255 and setting bit 8 forces
        // three digits, and substring(1, 3) drops the leading 1, so byte 0x0A gives 0x10A, then
        // "10a", then "0a". The 16 digest bytes give 32 characters.
        for (b in digestPlain) {
          digestHash.append(Integer.toHexString(b.toInt() and 0xFF or 0x100).substring(1, 3))
        }
        hash = digestHash.toString()
      } catch (e: NoSuchAlgorithmException) {
      } catch (e: UnsupportedEncodingException) {
      }

      // Stays null if MD5 is unavailable; restore then sees a timestamp without a hash and rejects
      // the file.
      resp.hash = hash

      // The date format and calendar adapters match the ones RestoreTask uses, so the written file
      // parses back the same way.
      val builder = GsonBuilder()
      builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
      builder.setPrettyPrinting()
      builder.registerTypeAdapter(Calendar::class.java, HashUtils.CalendarAdapter())
      builder.registerTypeAdapter(GregorianCalendar::class.java, HashUtils.CalendarAdapter())
      val gson = builder.create()

      return gson.toJson(resp)
    }

    /**
     * Builds the JSON before touching the file, so a failed build leaves an existing backup.bzr
     * unchanged; it returns true only when the write and the flush both succeed.
     */
    override fun doInBackground(vararg params: Void): Boolean {
      val file = File(
          Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
          "backup.bzr")

      var fos: FileOutputStream? = null
      var bw: BufferedWriter? = null
      try {
        val json = buildBackupJson()
        file.createNewFile()
        fos = FileOutputStream(file)
        bw = BufferedWriter(OutputStreamWriter(fos, "UTF-8"))
        bw.write(json)
        bw.flush()
        return true
      } catch (e: IOException) {
        e.printStackTrace()
      } finally {
        if (fos != null) {
          try {
            fos.close()
          } catch (e: IOException) {
            e.printStackTrace()
          }

        }
        if (bw != null) {
          try {
            bw.close()
          } catch (e: IOException) {
            e.printStackTrace()
          }

        }
      }

      return false
    }

    /**
     * Runs on the main thread and disables the button so that a second backup cannot start while
     * this one runs.
     */
    override fun onPreExecute() {
      super.onPreExecute()
      btnBackup.isEnabled = false
      btnBackup.setText(R.string.loading)
    }

    /**
     * On success it shows a toast, finishes the host activity and starts MainActivity; on failure
     * only the button is reset, with no message.
     */
    override fun onPostExecute(result: Boolean) {
      btnBackup.isEnabled = true
      btnBackup.setText(R.string.backup)

      val activity = activityRef.get()
      if (activity != null && result) {
        Toast.makeText(activity.applicationContext, R.string.backup_success, Toast.LENGTH_SHORT).show()
        activity.finish()
        MainActivity.start(activity)
      }
      super.onPostExecute(result)
    }

  }

  /**
   * Reads the whole file, checks its hash, merges the rows through MergeBzzzHandler, then adjusts
   * the stored install date.
   */
  private inner class RestoreTask(activity: Activity) : AsyncTask<Void, Void, Boolean>() {
    private val activityRef: WeakReference<Activity> = WeakReference(activity)

    /** Stores the earliest creation date of the stored reminders as the install date.  */
    private fun recordLatestDate(activity: Activity) {
      val cursor = activity.contentResolver.query(BzzzContract.bzzzUri, null, null, null, null)
      val settings = Prefs.Settings2(activity)
      // Starts from the saved install date and only ever moves it earlier, to the oldest
      // dateCreated now in the table.
      var backupInstallDate: TimeWrapper = settings.getInstallDate()

      while (cursor != null && cursor.moveToNext()) {
        val bzzz = Bzzz(cursor)
        val date = TimeWrapper(bzzz.dateCreated)
        if (date.isBefore(backupInstallDate)) {
          backupInstallDate = date
        }
      }

      cursor?.close()

      settings.setInstallDate(backupInstallDate)
    }

    /**
     * Parses into EmptyPayload, which has no members, so only the overall JSON shape is checked;
     * Gson returns null for blank input, and the !! turns that into a NullPointerException.
     */
    @Throws(NullPointerException::class)
    private fun validateJson(activity: Activity, json: String) {
      val settings = Prefs.Settings2(activity)
      val builder = GsonBuilder()
      builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
      builder.setPrettyPrinting()
      builder.registerTypeAdapter(Calendar::class.java, HashUtils.CalendarAdapter())
      builder.registerTypeAdapter(GregorianCalendar::class.java, HashUtils.CalendarAdapter())
      val gson = builder.create()
      // throws an NPE when the json yields no object
      gson.fromJson(json, EmptyPayload::class.java)!!
    }

    /**
     * Rebuilds the backup's summed string from the parsed reminders and the stored timestamp, then
     * compares the MD5 hex digests.
     */
    private fun isBackupValid(json: String): Boolean {
      val builder = GsonBuilder()
      builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
      builder.setPrettyPrinting()
      builder.registerTypeAdapter(Calendar::class.java, HashUtils.CalendarAdapter())
      builder.registerTypeAdapter(GregorianCalendar::class.java, HashUtils.CalendarAdapter())
      val gson = builder.create()

      // Gson yields null for empty file content, and that content is rejected.
      val resp = gson.fromJson(json, BZResponse::class.java) ?: return false

      // A file without a bzzzs field is accepted without any hash check.
      val bzzzs = resp.bzzzs ?: return true

      var installDate: TimeWrapper? = null

      for (bzzz in bzzzs) {
        val date = TimeWrapper(bzzz.dateCreated)
        if (installDate == null || date.isBefore(installDate)) {
          installDate = date
        }
      }

      val dateString = installDate?.toIsoString() ?: ""
      val timestamp = resp.timestamp
      val hash = resp.hash

      // A file missing both timestamp and hash is accepted; a file missing exactly one of them is
      // rejected.
      if (timestamp == null && hash == null) return true
      if (timestamp == null || hash == null) return false

      val sum = timestamp.toString() + dateString + timestamp % 1000

      var createdHash: String? = null
      try {
        val digest = MessageDigest.getInstance("MD5")
        val digestPlain = digest.digest(sum.toByteArray(Charset.forName("UTF-8")))
        val digestHash = StringBuffer()
        for (b in digestPlain) {
          digestHash.append(Integer.toHexString(b.toInt() and 0xFF or 0x100).substring(1, 3))
        }
        createdHash = digestHash.toString()
      } catch (e: NoSuchAlgorithmException) {
      } catch (e: UnsupportedEncodingException) {
      }

      // If MD5 is unavailable, createdHash stays null and no stored hash can match.
      return hash == createdHash
    }

    override fun doInBackground(vararg params: Void): Boolean {
      val filePath = File(
          Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
          "backup.bzr")
      var inputStream: FileInputStream? = null
      try {
        if (!filePath.exists()) {
          return false
        }
        inputStream = FileInputStream(filePath)
        val reader = BufferedReader(
            InputStreamReader(inputStream, Charset.forName("UTF-8")))
        val stringBuilder = StringBuilder()
        // Lines are joined without separators, which still parses because Gson's pretty printing
        // breaks lines only between tokens and escapes newlines inside strings.
        var line: String? = reader.readLine()
        while (line != null) {
          stringBuilder.append(line)
          line = reader.readLine()
        }
        val data = stringBuilder.toString()

        if (!isBackupValid(data)) {
          return false
        }

        // The handler receives the raw JSON string rather than the parsed response; the merge must
        // come before recordLatestDate, which scans the merged table.
        val mergeHandler = MergeBzzzHandler("com.cytatro.pro", ArrayList())
        val activity = activityRef.get() ?: return false
        mergeHandler.applyBatch(data, activity.contentResolver)
        recordLatestDate(activity)
        // validate json by creating dummy obj
        validateJson(activity, data)
        return true
      } catch (e: IOException) {
        return false
      } catch (e: JsonParseException) {
        return false
      } finally {
        try {
          inputStream?.close()
        } catch (e: IOException) {
          e.printStackTrace()
        }

      }
    }

    /**
     * Disables the restore button during the run so that a second restore cannot overlap it.
     */
    override fun onPreExecute() {
      super.onPreExecute()
      btnRestore.isEnabled = false
      btnRestore.setText(R.string.loading)
    }

    /**
     * On success it shows a toast, finishes the activity, starts MainActivity and calls
     * AlarmService.sendAlarm; any failure with a live activity shows a generic error toast.
     */
    override fun onPostExecute(result: Boolean) {
      btnRestore.isEnabled = true
      btnRestore.setText(R.string.restore)
      val activity = activityRef.get()
      if (result && activity != null) {
        Toast.makeText(activity.applicationContext, R.string.restore_success, Toast.LENGTH_LONG).show()
        activity.finish()
        MainActivity.start(activity)
        AlarmService.sendAlarm(activity)
      } else if (activity != null) {
        Toast.makeText(activity.applicationContext, R.string.error, Toast.LENGTH_SHORT).show()
      }

      super.onPostExecute(result)
    }

  }

  /**
   * Has no members; validateJson uses it as the fromJson target type.
   */
  inner class EmptyPayload

  companion object {
    val TAG = BackupFragment::class.java.simpleName

    /**
     * Dialog request codes. The permission requests reuse the values 1 and 2, but those results
     * arrive through onRequestPermissionsResult, a separate callback, so they never reach
     * onPositive.
     */
    private val REQ_CONFIRM_OVERWRITE_BACKUP = 2
    private val REQ_PROCEED_ANYWAY_EXISTING_REMINDERS = 4

    private val REQ_OK_EXT_STORAGE_PROBLEM = 1
    private val REQ_OK_NO_BACKUP_FILE = 3
  }
}
