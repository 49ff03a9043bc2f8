/*
 * Manages access to a user-chosen data folder through the Storage Access Framework. Dialogs
 * explain the step, and their Next button launches a create-document or open-tree picker with the
 * caller's request code. The caller then passes the returned Uri to takeDataDirPermission. That
 * method accepts only the preferred location, persists read and write access, and stores the Uri
 * string in the default shared preferences under "SaveBasePath". cleanupUriPermission releases
 * persisted grants outside an allow list and always spares the saved one. Because
 * isExternalStorageLegacy returns true, isGrantedAccessDataDir reports access as granted and
 * showDataDirDocumentTree shows nothing.
 */
package com.dormevex.grant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevex.common.R;
import com.dormevex.fileutils.FileEx;

import java.util.List;

public class DirGrantMan {
    /**
     * The same read and write mode is put on the picker intents and used to take and release
     * persisted grants, so a release matches what was taken.
     */
    private static final int FLAG_GRANT_PERMISSIONS = (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    private static final String SAVEDIR_NAME = "Dormevex";
    private static final String ROOTDIR_URI = "content://com.android.externalstorage.documents/tree/primary%3A/document/primary%3A";
    /**
     * Appends the folder name after the encoded colon, giving
     * ".../tree/primary%3ADormevex/document/primary%3ADormevex", a document inside a tree rooted
     * at that folder.
     */
    private static final String SAVEDIR_URI = "content://com.android.externalstorage.documents/tree/primary%3A" + SAVEDIR_NAME + "/document/primary%3A" + SAVEDIR_NAME;

    /**
     * Keeps a grant if its Uri string equals the saved data directory or its tree document id is
     * in allow_documentIdList, and releases every other one. An empty list releases all grants
     * except the saved one.
     */
    public static void cleanupUriPermission(Context context, List<String> allow_documentIdList)
    {
        // When nothing has been saved this is null, equals(null) is false, and no grant is spared
        // by this check.
        String datadir_uri_path = loadDataDirPath(context);
        for ( UriPermission permission: context.getContentResolver().getPersistedUriPermissions() ) {
            Uri uri = permission.getUri();
            if (uri.toString().equals(datadir_uri_path))
                continue;

            String documentId;
            try {
                // Throws for a Uri that is not a tree Uri. Such grants are skipped and stay
                // persisted.
                documentId = DocumentsContract.getTreeDocumentId(permission.getUri());
            }
            catch(Exception e) {
                continue;
            }

            boolean bNeedRelease = true;
            for(String allow_documentId : allow_documentIdList) {
                if( documentId.equals(allow_documentId) ) {
                    bNeedRelease = false;
                    break;
                }
            }
            if( bNeedRelease )
                context.getContentResolver().releasePersistableUriPermission(uri, FLAG_GRANT_PERMISSIONS);
        }
    }

    /**
     * Returns a constant true, so each caller below that checks it returns early.
     */
    public static boolean isExternalStorageLegacy() {
        return true;
    }


    /**
     * Root of the primary external storage volume, used as the initial
     * location of the document picker.
     */
    private static Uri getRootPath()  {
        return Uri.parse(ROOTDIR_URI);
    }
    public static String getDefSaveDir() {
        return SAVEDIR_URI;
    }

    public static Uri getPreferredDataDirPath()
    {
        return Uri.parse(SAVEDIR_URI);
    }
    /**
     * Returns true only when the Uri, as resolved by FileEx, equals SAVEDIR_URI exactly. Every
     * other case returns false and may show a toast explaining why the folder was rejected.
     */
    public static boolean isPreferredDataDirPath(Context context, Uri uri)
    {
        FileEx file = FileEx.fromUri(context, uri);
        if( SAVEDIR_URI.equals(file.getUri().toString()) )
            return true;

        FileEx preferred_parent_directory = FileEx.fromPath(context, SAVEDIR_URI);
        String preferred_parent_path = preferred_parent_directory.getParentDir();
        String parent_path = file.getParentDir();
        // The folder is in the right parent but not the preferred one. A different name prompts a
        // rename for a document Uri, or a new location otherwise. A matching name with a different
        // Uri returns false without a toast.
        if( parent_path != null && preferred_parent_path.equals(parent_path) ) {
            boolean b_document = DocumentsContract.isDocumentUri(context, uri);
            if( !preferred_parent_directory.getName().equals(file.getName()) ) {
                Toast.makeText(
                    context,
                    b_document ? R.string.grant_message_change_name : R.string.grant_message_change_location,
                    Toast.LENGTH_LONG
                ).show();
            }
            return false;
        }
        // Reached when the parent differs or could not be found (null).
        Toast.makeText(context, R.string.grant_message_change_location, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Checks for a folder under the app's internal files directory, not the picked tree.
     */
    private static boolean isExistDataDir(Context context)
    {
        String internal_romdata_path = context.getFilesDir() + "/" + SAVEDIR_NAME;
        FileEx dir = FileEx.fromPath(context, internal_romdata_path);
        return dir.exists();
    }

    /**
     * Once the legacy check is passed, it requires the internal folder, a saved Uri string and a
     * writable FileEx for that string, in that order. Any missing piece returns false.
     */
    public static boolean isGrantedAccessDataDir(Context context) {
        if( isExternalStorageLegacy() )
            return true;

        if( !isExistDataDir(context) )
            return false;

        String grantdir_path = loadDataDirPath(context);
        if( grantdir_path == null )
            return false;

        return FileEx.fromPath(context, grantdir_path).canWrite();
    }

    public static void saveDataDirPath(Context context, Uri uri)
    {
        // commit writes to storage before returning, so loadDataDirPath sees the new value at
        // once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("SaveBasePath", uri.toString()).commit();
    }

    public static String loadDataDirPath(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("SaveBasePath", null);
    }

    /**
     * With isExternalStorageLegacy true it returns at once. Otherwise it also ends without showing
     * a dialog, whether or not the internal folder exists.
     */
    public static void showDataDirDocumentTree(Activity activity, String alias, int nCmdRequest)
    {
        if( isExternalStorageLegacy() )
            return;

        if( isExistDataDir(activity) )
            return;
    }

    /**
     * Compares Uri strings against existing grants, so a repeat call leaves a held grant
     * untouched. Taking a grant the picker never gave raises a SecurityException from the
     * platform.
     */
    public static void takePersistableUriPermission(Context context, Uri uri)
    {
        boolean alreadyPersisted = false;
        for ( UriPermission permission: context.getContentResolver().getPersistedUriPermissions() ) {
            if( permission.getUri().toString().equals(uri.toString()) ) {
                alreadyPersisted = true;
                break;
            }
        }
        if( !alreadyPersisted )
            context.getContentResolver().takePersistableUriPermission(uri, FLAG_GRANT_PERMISSIONS);
    }

    /**
     * Only a Uri accepted by isPreferredDataDirPath is persisted and saved. Any other Uri changes
     * nothing apart from the possible toast.
     */
    public static void takeDataDirPermission(Context context, Uri uri)
    {
        if( isPreferredDataDirPath(context, uri) ) {
            takePersistableUriPermission(context, uri);
            saveDataDirPath(context, uri);
        }
    }

    /**
     * Shared by both dialog builders so only one grant dialog is on screen at a time; cleared in
     * each dialog's dismiss listener, and passed over once its activity is destroyed.
     */
    private static Dialog mDialog = null;
    public static void showCreateDataDirDocumentTree(Activity activity, String alias, int nCmdRequest)
    {
        // Skips a new dialog while one is showing for a live activity. A dialog whose owner was
        // destroyed is replaced instead.
        if( mDialog != null  &&  !mDialog.getOwnerActivity().isDestroyed() )
            return;

        LinearLayout layout = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.dialog_grant_dir, null);
        String message = String.format(activity.getString(R.string.grant_format_create_datadir), alias);

        ImageView imageView = (ImageView) layout.findViewById(R.id.imageView);
        imageView.setImageDrawable(activity.getDrawable(R.mipmap.grant_create_datadir));
        TextView messageView = (TextView) layout.findViewById(R.id.textViewMessage);
        messageView.setText(Html.fromHtml(message));
        TextView titleView = (TextView) layout.findViewById(R.id.textViewTitle);
        titleView.setText(R.string.grant_title_create_datadir);
        ImageView titleImageView = (ImageView) layout.findViewById(R.id.imageViewTitle);
        titleImageView.setImageDrawable(activity.getDrawable(R.drawable.create_data_dir));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so only the two buttons close it. Both buttons dismiss it, which clears
        // mDialog through the listener.
        builder.setCancelable(false);
        builder.setView(layout);
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDialog = null;
            }
        });
        builder.setPositiveButton(R.string.button_next, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Asks the picker to create a directory named SAVEDIR_NAME, starting at the volume
                // root. With that name the result can match SAVEDIR_URI. The result goes to the
                // activity's onActivityResult under nCmdRequest.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addFlags(FLAG_GRANT_PERMISSIONS);
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, getRootPath());
                intent.setType(DocumentsContract.Document.MIME_TYPE_DIR);
                intent.putExtra(Intent.EXTRA_TITLE, SAVEDIR_NAME);
                try {
                    activity.startActivityForResult(intent, nCmdRequest);
                }
                catch(Exception e)
                {
                    // Failure to launch the picker is ignored.
                }
            }
        });
        // The owner is set right after show so the guard above can test whether the owning
        // activity was destroyed.
        mDialog = builder.show();
        mDialog.setOwnerActivity(activity);
    }

    /**
     * Starts the picker at SAVEDIR_URI so the preferred folder is the first one offered.
     */
    public static void showOpenDataDirDocumentTree(Activity activity, String alias, int nCmdRequest)
    {
        showOpenDocumentTree(
            activity,
            activity.getString(R.string.grant_title_open_datadir),
            String.format(activity.getString(R.string.grant_format_open_datadir), alias),
            R.drawable.grant_data_dir,
            getPreferredDataDirPath(), /* initial */
            nCmdRequest
        );
    }

    /**
     * initial_uri may be null, in which case the picker opens at its own default location.
     */
    public static void showOpenRomDirDocumentTree(Activity activity, String alias, Uri initial_uri, int nCmdRequest)
    {
        showOpenDocumentTree(
            activity,
            activity.getString(R.string.grant_title_open_romdir),
            String.format(activity.getString(R.string.grant_format_open_romdir), alias),
            R.drawable.open_rom_dir,
            initial_uri, /* initial */
            nCmdRequest
        );
    }

    /**
     * Builds the same layout as the create dialog. The large image is fixed, and title_image_id
     * sets only the title icon. Next launches ACTION_OPEN_DOCUMENT_TREE with the caller's request
     * code.
     */
    public static void showOpenDocumentTree(Activity activity, String title, String title_msg, int title_image_id, Uri initial_uri, int nCmdRequest)
    {
        if( mDialog != null  &&  !mDialog.getOwnerActivity().isDestroyed() )
            return;
        LinearLayout layout = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.dialog_grant_dir, null);

        ImageView imageView = (ImageView) layout.findViewById(R.id.imageView);
        imageView.setImageDrawable(activity.getDrawable(R.mipmap.grant_open_datadir));
        TextView messageView = (TextView) layout.findViewById(R.id.textViewMessage);
        messageView.setText(Html.fromHtml(title_msg));
        TextView titleView = (TextView) layout.findViewById(R.id.textViewTitle);
        titleView.setText(title);
        ImageView titleImageView = (ImageView) layout.findViewById(R.id.imageViewTitle);
        titleImageView.setImageDrawable(activity.getDrawable(title_image_id));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setView(layout);
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_next, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(FLAG_GRANT_PERMISSIONS);
                // The initial location extra is added only for a non-null Uri, so the extra is
                // never set to null.
                if( initial_uri != null )
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial_uri);
                try {
                    activity.startActivityForResult(intent, nCmdRequest);
                }
                catch(Exception e)
                {
                    // Failure to launch the picker is ignored.
                }
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDialog = null;
            }
        });
        // Stored in the shared field so the create dialog and other open dialogs are blocked until
        // this one is dismissed.
        mDialog = builder.show();
        mDialog.setOwnerActivity(activity);
    }
}
