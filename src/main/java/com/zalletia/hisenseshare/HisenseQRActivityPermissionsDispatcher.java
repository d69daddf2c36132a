/*
 * Gates two actions on the QR activity behind runtime permissions: resolving NFC data needs coarse
 * location and NFC, and starting the QR code flow needs location, camera and both storage
 * permissions. If the permissions are held, the action runs at once; otherwise it is requested
 * under code 8 or 9, and the activity must forward its result callback to
 * onRequestPermissionsResult, which resumes the action only on a grant. The NFC string is kept in
 * a static pending request across the dialog.
 */
package com.zalletia.hisenseshare;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class HisenseQRActivityPermissionsDispatcher {

  private static final int REQUEST_RESOLVENFCRESULT = 8;

  private static final String[] PERMISSION_RESOLVENFCRESULT = new String[] {
      "android.permission.ACCESS_COARSE_LOCATION",
      "android.permission.NFC" };

  /**
   * One slot holding the nfcData across the asynchronous permission dialog; a newer call before
   * the result replaces it.
   */
  private static GrantableRequest PENDING_RESOLVENFCRESULT;

  private HisenseQRActivityPermissionsDispatcher() {
  }

  static void resolveNFCResultWithPermissionCheck(HisenseQRActivity target, String nfcData) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_RESOLVENFCRESULT)) {
      target.resolveNFCResult(nfcData);
    } else {
      PENDING_RESOLVENFCRESULT = new HisenseQRActivityResolveNFCResultPermissionRequest(target, nfcData);
      ActivityCompat.requestPermissions(target, PERMISSION_RESOLVENFCRESULT, REQUEST_RESOLVENFCRESULT);
    }
  }

  private static final int REQUEST_STARTQRCODE = 9;

  private static final String[] PERMISSION_STARTQRCODE = new String[] {
      "android.permission.ACCESS_COARSE_LOCATION",
      "android.permission.CAMERA",
      "android.permission.WRITE_EXTERNAL_STORAGE",
      "android.permission.READ_EXTERNAL_STORAGE" };

  static void startQrcodeWithPermissionCheck(HisenseQRActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTQRCODE)) {
      target.startQrcode();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_STARTQRCODE, REQUEST_STARTQRCODE);
    }
  }

  static void onRequestPermissionsResult(HisenseQRActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_RESOLVENFCRESULT:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          if (PENDING_RESOLVENFCRESULT != null) {
              PENDING_RESOLVENFCRESULT.grant();
          }
        }
        // Cleared on grant and denial alike, so old NFC data is never resolved by a later result.
        PENDING_RESOLVENFCRESULT = null;
        break;
      case REQUEST_STARTQRCODE:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.startQrcode();
        }
        break;
      default:
        break;
    }
  }

  private static final class HisenseQRActivityResolveNFCResultPermissionRequest implements GrantableRequest {

    /**
     * Weak, so the static slot does not keep the activity alive; if it has been collected, grant
     * and proceed do nothing.
     */
    private final WeakReference<HisenseQRActivity> weakTarget;

    private final String nfcData;

    private HisenseQRActivityResolveNFCResultPermissionRequest(HisenseQRActivity target, String nfcData) {
      this.weakTarget = new WeakReference<>(target);
      this.nfcData = nfcData;
    }

    @Override
    public void grant() {
      HisenseQRActivity target = weakTarget.get();
      if (target == null) return;
      target.resolveNFCResult(nfcData);
    }

    @Override
    public void proceed() {
      HisenseQRActivity target = weakTarget.get();
      if (target == null) return;
      // Re-requests with the same code so the answer comes back through the
      // REQUEST_RESOLVENFCRESULT case.
      ActivityCompat.requestPermissions(target, PERMISSION_RESOLVENFCRESULT, REQUEST_RESOLVENFCRESULT);
    }

    @Override
    public void cancel() {
    }
  }
}
