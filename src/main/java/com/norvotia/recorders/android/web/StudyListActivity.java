/*
 * Shows the signed-in participant's invited studies, fetched from the server on a background task,
 * and starts a chosen study once a second task has checked whether a new participant agreement
 * must be accepted first. The list view reads row maps in mStudies, while mStudyList holds the
 * matching Study objects at the same positions, so a clicked position picks the Study directly.
 * After every resume, a third task scans internal storage for interrupted uploads of the current
 * user and environment. If it finds one, it stores the payload path and details JSON, shows a
 * yes/no dialog, and on yes hands both to the result upload screen.
 */
package com.norvotia.recorders.android.web;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class StudyListActivity extends FragmentActivity implements AlertDialogFragment.AlertDialogListener {
  
  // Study list vars
  private ArrayList<Study> mStudyList;
  private final String LINE_ITEM_TITLE = "title";
  private final String LINE_ITEM_SUBTITLE = "subtitle";
  private final String LINE_ITEM_TYPE = "type";
  /**
   * Row maps shown by the adapter; LoadStudyListTask appends to this and mStudyList in the same
   * loop and clears both together, which keeps list positions aligned with mStudyList indexes.
   */
  private List<HashMap<String, Object>> mStudies;
  private CustomSimpleAdapter mStudyListAdapter;
  private ListView mStudyListView;
  private LoadingOverlayView mStudyListLoadingOverlayView = null;
  private LoadingOverlayView mStudyLoadingOverlayView = null;
  /**
   * onCreate already starts a load, so the first onResume skips the reload and only later resumes
   * refresh the list.
   */
  private boolean mFirstTime = true;
  /**
   * True while the re-upload dialog is up; onPostResume then skips rescanning storage, and
   * onFinishAlertDialog clears it so the next resume scans again.
   */
  private boolean mFragmentAlertDialogShown = false;
  /**
   * Lets the lost-upload task defer its dialog through mShouldShowReuploadDialog when the activity
   * is paused at the moment the scan finishes.
   */
  private boolean mPaused = false;
  private boolean mShouldShowReuploadDialog = false;
  private boolean mDisplayNewParticipantAgreement = false;
  private boolean mHaveCheckedForNewParticipantAgreement = false;
  private int mResultPage = 1;
  /**
   * Filled in onWindowFocusChanged and copied onto the chosen Study; both stay 0 if no focus
   * change has happened before a study is picked.
   */
  private int mLayoutWidth = 0;
  private int mLayoutHeight = 0;
  private CheckForLostUploadsTask mCheckForLostUploadsTask;
  private CheckForNewParticipantAgreementTask mCheckForNewParticipantAgreementTask;
  /**
   * Written by CheckForLostUploadsTask and read in onFinishAlertDialog to rebuild the study and
   * locate the zip to re-upload.
   */
  private String mZipFilePath = "";
  private String mJsonString = "";
  private RelativeLayout mStudyListRelativeLayout;
  private LoadStudyListTask mLoadStudyListTask;
  private static final int PAGE_LIMIT = 6;
  private String mNewParticipantAgreementUrl = null;
  /**
   * Folder name under getFilesDir() whose uploadings subfolder holds one folder per interrupted
   * upload.
   */
  private static final String NORVOTIA_DIR = "NorvoTia";
  
  @Override
  @SuppressLint("NewApi")
  protected void onCreate(Bundle savedInstanceState) {
    
    super.onCreate(savedInstanceState);
    UiUtils.addUpButton(this);
    
    // Both lists must exist before the adapter is built, because the adapter keeps the mStudies
    // reference and later mutations show up through notifyDataSetChanged.
    mStudyList = new ArrayList<Study>();
    mStudies = new ArrayList<HashMap<String, Object>>();
    setContentView(R.layout.activity_study_list);

    // Create initial list of studies
    mStudyListLoadingOverlayView = (LoadingOverlayView) findViewById(R.id.studyListLoadingOverlayView);
    mStudyLoadingOverlayView = (LoadingOverlayView) findViewById(R.id.studyLoadingOverlayView);
    mStudyListView = (ListView) findViewById(R.id.studyListView);
    mStudyListView.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);
    mStudyListView.setOverscrollFooter(null);
    mStudyListView.setOverscrollHeader(null);
    mStudyListRelativeLayout = (RelativeLayout) findViewById(R.id.studyListRelativeLayout);
    String[] from = {LINE_ITEM_TITLE, LINE_ITEM_SUBTITLE, LINE_ITEM_TYPE};
    int[] to = {R.id.titleTextView, R.id.subtitleTextView, R.id.typeTextView};
    mStudyListAdapter = new CustomSimpleAdapter(this, mStudies, R.layout.list_item_study, from, to);
    mStudyListView.setAdapter(mStudyListAdapter);
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      mStudyListView.setCacheColorHint(0);
    }
    mStudyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Verify there is sufficient free space to record the screen
        if (Utils.getFreeInternalStorageSpace(StudyListActivity.this) > 250.0F) {
          // The position indexes mStudyList, which relies on it staying parallel to mStudies.
          checkIfNeedToSignNewParticipantAgreement(mStudyList.get(position));
        }
        else {
          UiUtils.toast(getApplicationContext(), getString(R.string.free_some_space), Toast.LENGTH_LONG, Gravity.CENTER, true);
        } 
      }
    });

    // Load the study list
    loadStudiesIntoList(false);
  }

  @Override protected void onResume() {
    super.onResume();
    mPaused = false;

    // Reload auth token
    ApiUtils.reloadToken(this);

    // Update study list
    if (mFirstTime) {
      mFirstTime = false;
    }
    else {
      // update true clears both lists before refilling, so repeated resumes do not duplicate rows.
      loadStudiesIntoList(true);
      // Passes false for the study overlay that the agreement check passed true for in its
      // onPreExecute; on success that task starts the next screen without passing false, so it is
      // done here on return.
      UiUtils.showOverlay(this, mStudyLoadingOverlayView, false, false);
    }
    
    // Reset the current study, if one exists, since we're now in the study list
    ((AndroidWebRecorder)getApplication()).setCurrentStudy(null); 
  }
  
  @Override protected void onPostResume() {
    super.onPostResume();
    
    // onPostResume runs after onResume, so the storage scan repeats on every resume except while
    // the re-upload dialog is showing.
    if (!mFragmentAlertDialogShown) {
      // Check for lost/cancelled uploads from previous session
      mCheckForLostUploadsTask = new CheckForLostUploadsTask();
      mCheckForLostUploadsTask.execute();
    }
    else {
      // Shows a dialog that the scan found while the activity was paused, then clears the pending
      // flag so it appears only once.
      if (mShouldShowReuploadDialog) {
        showReuploadDialog();
        mShouldShowReuploadDialog = false;
      }
    }
  }
  
  @Override protected void onPause() {
    super.onPause();
    mPaused = true;
    UiUtils.cancelToast();
  }
  
  @Override
  public void finish() {
    super.finish();
    overridePendingTransition(R.anim.stay, R.anim.slide_out_right);
  }
  
  /**
   * A SimpleAdapter that sets the row texts and colors the type field by study type
   */
  private class CustomSimpleAdapter extends SimpleAdapter {
    public CustomSimpleAdapter(Context context,
                               List<? extends Map<String, ?>> data, 
                               int resource,
                               String[] from,
                               int[] to) {
      super(context, data, resource, from, to);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View rowView = super.getView(position, convertView, parent);
      // super.getView binds the from/to fields; the values are then set again explicitly and the
      // type text is colored, using the app color unless the type equals the web string.
      HashMap<String, String> item = (HashMap<String, String>)getItem(position);
      
      // Set title
      TextView titleTextView = (TextView) rowView.findViewById(R.id.titleTextView);
      titleTextView.setText(item.get(LINE_ITEM_TITLE));
      
      // Set subtitle
      TextView subtitleTextView = (TextView) rowView.findViewById(R.id.subtitleTextView);
      subtitleTextView.setText(item.get(LINE_ITEM_SUBTITLE));
      
      // Set type
      TextView typeTextView = (TextView) rowView.findViewById(R.id.typeTextView);
      String type = item.get(LINE_ITEM_TYPE);
      typeTextView.setText(type);
      int typeColor = getResources().getColor(R.color.appStudyListColor);
      if (getString(R.string.web).equals(type)) {
        typeColor = getResources().getColor(R.color.webStudyListColor);
      }
      typeTextView.setTextColor(typeColor);
      
      return rowView;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.study_list_activity_actions, menu);
    // The logout item uses a custom action view, so that view gets its own click listener doing
    // the same sign-out and finish as the logout branch of onOptionsItemSelected.
    View customLogoutView = menu.findItem(R.id.logout_action_bar_item).getActionView();
    Typefaces.overrideFonts(this, customLogoutView, Typefaces.FONT_AWESOME);
    customLogoutView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        ApiUtils.signOutUser(StudyListActivity.this);
        StudyListActivity.this.finish();
      }
    });
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override public boolean onOptionsItemSelected(MenuItem item) {

    boolean result = true;

    switch (item.getItemId()) {

    case android.R.id.home:
      // The up button shown by UiUtils.addUpButton acts like back.
      onBackPressed();
      break;

    case R.id.logout_action_bar_item:
      ApiUtils.signOutUser(this);
      StudyListActivity.this.finish();
      break;

    default:
      result = super.onOptionsItemSelected(item);
      break;

    }

    return result;
  }
  
  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    mLayoutWidth = mStudyListRelativeLayout.getWidth();
    int actionBarHeight = 0;
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBarHeight = actionBar.getHeight();
    }
    // The stored height adds the action bar height, 0 when there is none; for example, a 1000
    // pixel layout under a 120 pixel bar gives 1120.
    mLayoutHeight = mStudyListRelativeLayout.getHeight() + actionBarHeight;
  }
  
  @Override public void onFinishAlertDialog(boolean result, AlertDialogFragment dialog) {
    // A yes answer rebuilds the current study from the stored details JSON and passes the REUPLOAD
    // flag and zip path; the shown-flag is cleared for either answer.
    if (result) { // Start re-upload
      // Set results for re-upload
      ((AndroidWebRecorder)getApplication()).setCurrentStudy(new Study(mJsonString));
      Intent resultUploadIntent = new Intent(StudyListActivity.this, ResultUploadActivity.class);
      resultUploadIntent.putExtra("REUPLOAD", true);
      resultUploadIntent.putExtra("ZIPFILEPATH", mZipFilePath);
      startActivity(resultUploadIntent);
    }
    mFragmentAlertDialogShown = false;
  }
  
  /**
   * Walks each folder under the uploadings directory and returns the details JSON of the first
   * interrupted upload whose environment and username match the current ones, or null if none
   * match.
   */
  private class CheckForLostUploadsTask extends AsyncTask<Void, Void, String> {
    
    @SuppressLint("SdCardPath")
    @Override protected String doInBackground(Void... none) {
      File filesDir = StudyListActivity.this.getFilesDir();
      String uploadingsDir = filesDir.getAbsolutePath() + "/" + NORVOTIA_DIR + "/uploadings";
      File uploadings = new File(uploadingsDir);
      String json = null;
      
      // Iterate over uploads that were interrupted by crash or other failure
      if (uploadings.exists()) {
        File[] uploading = uploadings.listFiles();
        for (File file : uploading) {
          File resultDetailsJson = null;
          // Check if the upload is too old and needs to be cleaned up
          try {
            // An empty match array, here or for the zip below, makes [0] throw
            // ArrayIndexOutOfBoundsException, which the catch below turns into skipping this folder.
            resultDetailsJson = file.listFiles(new FilenameFilter() {
              @Override public boolean accept(File dir, String name) {
                return name.equals(ApiUtils.RESULT_DETAILS_FILENAME);
              }
            })[0];
            Date dateLastModified = new Date(resultDetailsJson.lastModified());
            // The age is the current time minus the details file's modification time, in
            // milliseconds; a folder older than this constant is removed with cleanUpUpload and
            // never offered for re-upload.
            if ((System.currentTimeMillis() - dateLastModified.getTime()) > 3447360000L) {
              ApiUtils.cleanUpUpload(resultDetailsJson.getAbsolutePath());
              continue; // Skip the rest of the loop, we cleaned up this interrupted upload
            }
            mZipFilePath = file.listFiles(new FilenameFilter() {
              @Override public boolean accept(File dir, String name) {
                return name.equals("payload.zip");
              }
            })[0].getAbsolutePath();
          }
          catch (ArrayIndexOutOfBoundsException e) {
            // We can move on if for some reason there is no result details file or no zip
            continue;
          }
          try {
            // Read result details file
            BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(resultDetailsJson)));
            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = r.readLine()) != null) {
              sb.append(line).append("\n");
            }
            json = sb.toString();
            r.close();
            
            // Get environment and username from JSON string
            JsonObject jsonObject = Utils.stringToJsonElement(json).getAsJsonObject();
            // The environment is passed through stripForwardSlash before it is compared with
            // URL_BASE.
            String environment = ApiUtils.stripForwardSlash(jsonObject.get("environment").getAsString());
            String username = jsonObject.get("username").getAsString();
            
            // If this stopped upload was for this environment/username (user),
            // return the JSON string
            if (ApiUtils.URL_BASE.equals(environment) && ApiUtils.getUsername(StudyListActivity.this).equals(username)) {
              return json;
            }
          }
          catch (Exception e) {}
        }
      }

      return null;
    }
    
    @Override protected void onPostExecute(String result) {
      mCheckForLostUploadsTask = null;
      if (result != null) {
        mJsonString = result;
        
        // Show dialog saying we have a stopped upload
        if (!mPaused) {
          showReuploadDialog();
        }
        else {
          mShouldShowReuploadDialog = true;
        }
      }
    }
    
  }
  
  /**
   * Asks the server whether the participant must accept a new agreement, then opens either the
   * agreement screen or the study itself for the Study that was passed in.
   */
  private class CheckForNewParticipantAgreementTask extends AsyncTask<Study, Void, JsonObject> {

    Study mStudy = null;

    @Override protected void onPreExecute() {
      UiUtils.showOverlay(StudyListActivity.this, mStudyLoadingOverlayView, true, false);
    }
    
    @Override protected JsonObject doInBackground(Study... params) {
      // Kept so onPostExecute on the UI thread can configure and store the chosen Study.
      mStudy = params[0];
      Response response = null;
      try {
        response = ((AndroidWebRecorder)getApplication()).getNorvoTiaService().
          getParticipantAgreementInfo(ApiUtils.AUTH_TOKEN);
      }
      catch (RetrofitError e) {
        // No connection or an error status, handled below
      }
      JsonObject ret = null;
      // No answer or any status other than 200 yields null, which shows the retry toast instead of
      // starting the study.
      if (response != null && response.getStatus() == 200) {
        JsonElement json = ApiUtils.typedInputToJsonElement(response.getBody());
        ret = json.getAsJsonObject();
      }
      return ret;
    }
    
    @Override protected void onPostExecute(JsonObject result) {
      if (result != null) {
        // The response must hold agreement_url and needs_acceptance; needs_acceptance decides
        // which activity starts, and the URL is passed only to the agreement screen.
        mNewParticipantAgreementUrl = result.get("agreement_url").getAsString();
        mDisplayNewParticipantAgreement = result.get("needs_acceptance").getAsBoolean();
        mHaveCheckedForNewParticipantAgreement = true;
        Intent intent = null;
        
        if (mDisplayNewParticipantAgreement) {
          intent = new Intent(StudyListActivity.this, ParticipantAgreementActivity.class);
        }
        else {
          intent = new Intent(StudyListActivity.this, StudyActivity.class);
        }
        if (mDisplayNewParticipantAgreement) {
          intent.putExtra("participantAgreementUrl", mNewParticipantAgreementUrl);
        }

        // Set view dimensions for the study
        Study currentStudy = mStudy;
        // The dimensions come from the last onWindowFocusChanged call.
        currentStudy.setScreenWidth(mLayoutWidth);
        currentStudy.setScreenHeight(mLayoutHeight);
        ((AndroidWebRecorder)getApplication()).setCurrentStudy(currentStudy);

        // Store study JSON info for disconnection error handling
        currentStudy.storeStudyJson(StudyListActivity.this);

        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
      }
      else {
        mHaveCheckedForNewParticipantAgreement = false;
      }
      
      // If we couldn't get the participant agreement settings from the server, just display an error and let
      // the user try again
      if (!mHaveCheckedForNewParticipantAgreement) {
        UiUtils.showOverlay(StudyListActivity.this, mStudyLoadingOverlayView, false, true);
        UiUtils.toast(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_LONG, Gravity.CENTER, false);
        return;
      }
    }

  }
  
  private void checkIfNeedToSignNewParticipantAgreement(Study study) {
    mCheckForNewParticipantAgreementTask = new CheckForNewParticipantAgreementTask();
    // The thread pool executor lets this request run without waiting behind other AsyncTasks on
    // the default serial executor; each tap starts a new task.
    mCheckForNewParticipantAgreementTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, study);
  }
  
  /**
   * Fetches the invitation list off the UI thread and rebuilds or extends the rows on completion.
   */
  private class LoadStudyListTask extends AsyncTask<Boolean, Void, ArrayList<StudyInvite>> {
    
    private boolean mUpdate;

    @Override protected void onPreExecute() {
      UiUtils.showOverlay(StudyListActivity.this, mStudyListLoadingOverlayView, true, false);
    }
    
    private ArrayList<StudyInvite> getStudyInvitationsList() {
      // Reload auth token if it is not set
      if (ApiUtils.NO_AUTH_TOKEN_SET.equals(ApiUtils.AUTH_TOKEN) || ApiUtils.AUTH_TOKEN.isEmpty()) {
        ApiUtils.reloadToken(StudyListActivity.this);
      }
      ArrayList<StudyInvite> ret = null;
      
      try {
        Response response = ((AndroidWebRecorder)getApplication()).getNorvoTiaService().
          getStudyInvitations(ApiUtils.AUTH_TOKEN);
        ret = new ArrayList<StudyInvite>();
        // A 403 status gives null, 200 gives the parsed invitations, and any other status gives an
        // empty list; an exception also gives null.
        if (response.getStatus() == 403) {
          ret = null;
        }
        else if (response.getStatus() == 200) {
          JsonElement json = ApiUtils.typedInputToJsonElement(response.getBody());
          JsonArray records = json.getAsJsonArray();
          for (int i = 0; i < records.size(); i++) {
            // Each array element is turned back into a JSON string to build its StudyInvite.
            ret.add(new StudyInvite(records.get(i).toString()));
          }
        }
      }
      catch (Exception e) {
        ret = null;
      }
      
      return ret;
    }

    @Override protected ArrayList<StudyInvite> doInBackground(Boolean... params) {
      mUpdate = params[0];
      ArrayList<StudyInvite> results = new ArrayList<StudyInvite>();
      ArrayList<StudyInvite> studyInvites = getStudyInvitationsList();
      // A null from the fetch stays null, so onPostExecute adds no rows.
      if (studyInvites == null) {
        results = null;
      }
      else {
        results.addAll(studyInvites);
      }
      
      return results;
    }
    
    @Override protected void onPostExecute(ArrayList<StudyInvite> studyInvites) {
      mLoadStudyListTask = null;
      
      // In update mode both lists are cleared even when the fetch failed, so a failed refresh
      // leaves an empty list and the sorry text.
      if (mUpdate) {
        mStudies.clear();
        mStudyList.clear();
      }
      if (studyInvites != null) {
          for (StudyInvite studyInvite : studyInvites) {
            Study study = studyInvite.getStudy();
            mStudyList.add(study);
            // Add mapping for study
            HashMap<String,Object> studyMap = new HashMap<String,Object>();
            // If the study has a nickname, use it. Otherwise, use the scenario text on a single line.
            String studyTitle = (study.getNickname() != null && !study.getNickname().isEmpty()) ?
              study.getNickname() : 
                Html.fromHtml(study.getScenario()).toString().replace("\n", " ").replace("\r", " "); 
            studyMap.put(LINE_ITEM_TITLE, studyTitle);
            String title = study.getUrl();
            String type = getString(R.string.web);
            // Web studies show their URL and the web label; others show the full app name and the
            // app label.
            if (!study.isWeb()) {
              title = study.getFullAppName();
              type = getString(R.string.app);
            }
            String subtitle = study.getDate(); 
            // The subtitle is the date, followed by four spaces and the URL or app name unless the
            // study is blank.
            if (!study.isBlank()) {
              subtitle = subtitle + "    " + title;
            }
            studyMap.put(LINE_ITEM_SUBTITLE, subtitle);
            studyMap.put(LINE_ITEM_TYPE, type);

            // Add study to list
            mStudies.add(studyMap);
          }
      }
      Utils.log(Utils.LogLevel.DEBUG, "Study list loaded/updated");

      // Refresh the list
      mStudyListView.setTranscriptMode(!mUpdate && (mResultPage - 1) > 1 ?
        ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL : ListView.TRANSCRIPT_MODE_NORMAL);
      mStudyListAdapter.notifyDataSetChanged();
      if (!mUpdate && (mResultPage - 1) > 1) {
        mStudyListView.setSelection(mStudyListAdapter.getCount() - 1);
      }
      
      // If we have no studies for the participant, let them know it's because there aren't any active studies
      // for them at the moment.
      if (mStudies.isEmpty()) {
        findViewById(R.id.sorryTextView).setVisibility(View.VISIBLE);
        mStudyListView.setVisibility(View.GONE);
      }
      else {
        findViewById(R.id.sorryTextView).setVisibility(View.GONE);
        mStudyListView.setVisibility(View.VISIBLE);
      }
      
      UiUtils.showOverlay(StudyListActivity.this, mStudyListLoadingOverlayView, false, true);
    }
    
    @Override
    protected void onCancelled() {
      // Clears the task reference and hides the list overlay, as onPostExecute does, so a
      // cancelled load does not leave the overlay on screen.
      mLoadStudyListTask = null;
      UiUtils.showOverlay(StudyListActivity.this, mStudyListLoadingOverlayView, false, true);
    }
    
  }
  
  private void loadStudiesIntoList(boolean update) {
    // Load list of studies
    //  Parameter to task: whether to replace the existing list
    mLoadStudyListTask = new LoadStudyListTask();
    // The flag becomes mUpdate in doInBackground and decides whether onPostExecute clears the
    // lists first.
    mLoadStudyListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, update);
  }
  
  private void showReuploadDialog() {
    // The pending toast is cancelled so it does not stay over the dialog.
    UiUtils.cancelToast();
    try {
      FragmentManager fm = getSupportFragmentManager();
      AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
      Bundle arguments = new Bundle();
      arguments.putString("dialogTitle", getString(R.string.upload_previous_results));
      arguments.putString("dialogContent", getString(R.string.upload_previous_results_text));
      arguments.putString("yesButtonText", getString(R.string.yes));
      arguments.putString("noButtonText", getString(R.string.no));
      alertDialogFragment.setArguments(arguments);
      alertDialogFragment.show(fm, "fragment_alert_dialog");
      // The flag is set only after show() returns; a failure is rethrown as a RuntimeException, so
      // the flag is not set.
      mFragmentAlertDialogShown = true;
    }
    catch (Exception e) {
      throw new RuntimeException("Failed to show result re-upload alert dialog.", e);
    }
  }

}
