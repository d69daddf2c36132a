/*
 * Gates each of several actions on the client activity behind Android runtime permissions. Each
 * ...WithPermissionCheck method runs its action at once when every listed permission is already
 * held, and otherwise asks the system for them under its own request code. The activity must
 * forward its permission-result callback to onRequestPermissionsResult here, which maps the code
 * back to the action and runs it only when the grant results confirm success. The image action
 * takes an AlbumItem argument, so that call is parked in a static pending request until the result
 * arrives. The other actions take no arguments, so nothing is stored for them.
 */
package com.zalletia.hisenseshare;

import android.support.v4.app.ActivityCompat;

import com.belnenex.client.bean.AlbumItem;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class HisenseClientActivityPermissionsDispatcher {

  /**
   * Request codes must be distinct within this class, because onRequestPermissionsResult switches
   * on them to decide which action to resume; this class uses codes 0 to 7.
   */
  private static final int REQUEST_LISTFILE = 0;

  /**
   * Storage read and write are asked for together, so a grant of only one still counts as a denial
   * for this action.
   */
  private static final String[] PERMISSION_LISTFILE = new String[] {
      "android.permission.WRITE_EXTERNAL_STORAGE",
      "android.permission.READ_EXTERNAL_STORAGE" };

  private HisenseClientActivityPermissionsDispatcher() {
  }

  /**
   * When the permissions are already held the action runs synchronously. Otherwise it is deferred
   * to the result callback, and on denial it never runs.
   */
  static void listFileWithPermissionCheck(HisenseClientActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_LISTFILE)) {
      target.listFile();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_LISTFILE, REQUEST_LISTFILE);
    }
  }

  private static final int REQUEST_STARTMYLIVEACTIVITY = 6;

  /**
   * Camera plus both storage permissions; all three must be granted before the action runs.
   */
  private static final String[] PERMISSION_STARTMYLIVEACTIVITY = new String[] {
      "android.permission.CAMERA",
      "android.permission.WRITE_EXTERNAL_STORAGE",
      "android.permission.READ_EXTERNAL_STORAGE" };

  static void startMyliveActivityWithPermissionCheck(HisenseClientActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTMYLIVEACTIVITY)) {
      target.startMyliveActivity();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_STARTMYLIVEACTIVITY, REQUEST_STARTMYLIVEACTIVITY);
    }
  }

  private static final int REQUEST_STARTSCREENMIRROR = 7;

  private static final String[] PERMISSION_STARTSCREENMIRROR = new String[] {
      "android.permission.RECORD_AUDIO" };

  static void startScreenMirrorWithPermissionCheck(HisenseClientActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTSCREENMIRROR)) {
      target.startScreenMirror();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_STARTSCREENMIRROR, REQUEST_STARTSCREENMIRROR);
    }
  }

  private static final int REQUEST_SHOWAUDIOS = 1;

  private static final String[] PERMISSION_SHOWAUDIOS = new String[] {
      "android.permission.WRITE_EXTERNAL_STORAGE",
      "android.permission.READ_EXTERNAL_STORAGE" };

  static void showAudiosWithPermissionCheck(HisenseClientActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWAUDIOS)) {
      target.showAudios();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_SHOWAUDIOS, REQUEST_SHOWAUDIOS);
    }
  }

  private static final int REQUEST_SHOWVIDEOS = 5;

  private static final String[] PERMISSION_SHOWVIDEOS = new String[] {
      "android.permission.WRITE_EXTERNAL_STORAGE",
      "android.permission.READ_EXTERNAL_STORAGE" };

  static void showVideosWithPermissionCheck(HisenseClientActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWVIDEOS)) {
      target.showVideos();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_SHOWVIDEOS, REQUEST_SHOWVIDEOS);
    }
  }

  private static final int REQUEST_SHOWDOCUMENTDIRS = 2;

  private static final String[] PERMISSION_SHOWDOCUMENTDIRS = new String[] {
      "android.permission.WRITE_EXTERNAL_STORAGE",
      "android.permission.READ_EXTERNAL_STORAGE" };

  static void showDocumentDirsWithPermissionCheck(HisenseClientActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWDOCUMENTDIRS)) {
      target.showDocumentDirs();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_SHOWDOCUMENTDIRS, REQUEST_SHOWDOCUMENTDIRS);
    }
  }

  private static final int REQUEST_SHOWIMAGEALBUM = 3;

  private static final String[] PERMISSION_SHOWIMAGEALBUM = new String[] {
      "android.permission.WRITE_EXTERNAL_STORAGE",
      "android.permission.READ_EXTERNAL_STORAGE" };

  static void showImageAlbumWithPermissionCheck(HisenseClientActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWIMAGEALBUM)) {
      target.showImageAlbum();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_SHOWIMAGEALBUM, REQUEST_SHOWIMAGEALBUM);
    }
  }

  private static final int REQUEST_SHOWIMAGES = 4;

  private static final String[] PERMISSION_SHOWIMAGES = new String[] {
      "android.permission.WRITE_EXTERNAL_STORAGE",
      "android.permission.READ_EXTERNAL_STORAGE" };

  /**
   * Single slot for the parked image request. A second call made before the first result arrives
   * overwrites it, so only the latest item is shown.
   */
  private static GrantableRequest PENDING_SHOWIMAGES;

  static void showImagesWithPermissionCheck(HisenseClientActivity target, AlbumItem item) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWIMAGES)) {
      target.showImages(item);
    } else {
      // The request is stored before the permission dialog is raised, because the result comes
      // back asynchronously through onRequestPermissionsResult.
      PENDING_SHOWIMAGES = new HisenseClientActivityShowImagesPermissionRequest(target, item);
      ActivityCompat.requestPermissions(target, PERMISSION_SHOWIMAGES, REQUEST_SHOWIMAGES);
    }
  }

  /**
   * Each case repeats the direct call from its ...WithPermissionCheck method, but only when
   * verifyPermissions accepts the results; a denial does nothing.
   */
  static void onRequestPermissionsResult(HisenseClientActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_LISTFILE:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.listFile();
        }
        break;
      case REQUEST_SHOWAUDIOS:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.showAudios();
        }
        break;
      case REQUEST_SHOWDOCUMENTDIRS:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.showDocumentDirs();
        }
        break;
      case REQUEST_SHOWIMAGEALBUM:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.showImageAlbum();
        }
        break;
      case REQUEST_SHOWIMAGES:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          if (PENDING_SHOWIMAGES != null) {
              PENDING_SHOWIMAGES.grant();
          }
        }
        // The slot is cleared whether the permissions were granted or denied, so a denied request
        // cannot be shown later by a stale item.
        PENDING_SHOWIMAGES = null;
        break;
      case REQUEST_SHOWVIDEOS:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.showVideos();
        }
        break;
      case REQUEST_STARTMYLIVEACTIVITY:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.startMyliveActivity();
        }
        break;
      case REQUEST_STARTSCREENMIRROR:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.startScreenMirror();
        }
        break;
      // Unknown codes are ignored, so permission results for other requests in the activity pass
      // through without effect.
      default:
        break;
    }
  }

  private static final class HisenseClientActivityShowImagesPermissionRequest implements GrantableRequest {

    /**
     * A weak reference keeps the static pending slot from holding the activity alive; once the
     * activity is collected, grant and proceed return without doing anything.
     */
    private final WeakReference<HisenseClientActivity> weakTarget;

    private final AlbumItem item;

    private HisenseClientActivityShowImagesPermissionRequest(HisenseClientActivity target, AlbumItem item) {
      this.weakTarget = new WeakReference<>(target);
      this.item = item;
    }

    @Override
    public void grant() {
      HisenseClientActivity target = weakTarget.get();
      if (target == null) return;
      target.showImages(item);
    }

    /**
     * Issues the same permission request again with the same code; the result is routed back
     * through onRequestPermissionsResult as usual.
     */
    @Override
    public void proceed() {
      HisenseClientActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_SHOWIMAGES, REQUEST_SHOWIMAGES);
    }

    @Override
    public void cancel() {
    }
  }
}
