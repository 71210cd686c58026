/*
 * Runs at launch: loads the SQLCipher native libraries and renews the stored session token if it
 * has expired. It then asks for the storage write permission, copies the bundled banner assets
 * into the files directory and hands off to IntroDelayRunnable. Each step is started from the
 * callback of the step before. Neither a failed renewal nor a denied permission stops the chain:
 * both lead on to AssetCopyThread, which ends by posting IntroDelayRunnable to the UI thread.
 */
package cu.citmatel.libreravirtual;

import android.Manifest.permission;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import cu.citmatel.libreravirtual.conexion.ApiInterface;
import cu.citmatel.r1ddl3.libreravirtual.R;

import app.ui.IntroDelayRunnable;
import app.data.local.LibreriaDbHelper;
import app.network.ApiClientHolder;
import app.network.model.Session;
import app.network.model.TokenRequest;
import app.network.model.TokenResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

import retrofit2.Call;
import retrofit2.Response;

public class IntroActivity extends AppCompatActivity {

    /**
     * Copies, off the UI thread, each file under the assets folder "banners" into the "banners"
     * folder of the files directory, which InfoActivity and MainActivity list for their
     * slideshows.
     */
    public class AssetCopyThread extends Thread {
        public final IntroActivity activity = IntroActivity.this;

        @Override
        public void run() {
            File dir = new File(IntroActivity.this.getFilesDir(), "banners");
            // Copying happens only when the folder does not exist yet, so later launches skip it.
            // A folder left by an earlier run is not refilled, even if that copy failed partway.
            if (!dir.exists()) {
                dir.mkdir();

                AssetManager assetManager = getAssets();
                String[] files = null;
                try {
                    files = assetManager.list("banners");
                } catch (IOException e) {
                    Log.e("tag", "Failed to get asset file list.", e);
                }
                // A failed listing leaves files null and skips the loop. Each file's copy is tried
                // on its own, so one failure is logged and the other files are still copied.
                if (files != null) for (String filename : files) {
                    InputStream in = null;
                    OutputStream out = null;

                    try {
                        in = assetManager.open("banners/" + filename);

                        File outFile = new File(getFilesDir() + "/banners", filename);
                        out = new FileOutputStream(outFile);
                        byte[] buffer = new byte[1024];
                        int read;
                        // read returns -1 at the end of the stream. Only the bytes actually read
                        // are written, so a last chunk of, say, 300 bytes writes 300 bytes, not
                        // 1024.
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }

                    } catch (IOException e) {
                        Log.e("tag", "Failed to copy asset file: " + filename, e);
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                // NOOP
                            }
                        }
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                // NOOP
                            }
                        }
                    }
                }
            }
            // Runs whether or not anything was copied. It receives this thread, whose activity
            // field gives the enclosing activity.
            runOnUiThread(new IntroDelayRunnable(this));
        }
    }

    /**
     * Request code 1 is answered in onRequestPermissionsResult, which calls back here after a
     * grant and starts the copy thread itself after a denial.
     */
    public void requestStoragePermission() {
        if (checkPermission(permission.WRITE_EXTERNAL_STORAGE, android.os.Process.myPid(),
                android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            new AssetCopyThread().start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // SQLCipher's native libraries must be loaded before the encrypted database is opened
        // through LibreriaDbHelper.
        SQLiteDatabase.loadLibs(this);
        final LibreriaDbHelper tokenStore = LibreriaDbHelper.getInstance(this);

        Session session = tokenStore.getToken();
        if (session.isExpired()) {
            ApiInterface api = ApiClientHolder.getClient(IntroActivity.this)
                    .create(ApiInterface.class);
            TokenRequest tokenRequest = new TokenRequest(2, session.getUsername(),
                    session.getPassword());
            Call<TokenResponse> callTokenResponse = api.postToken(tokenRequest);

            callTokenResponse.enqueue(new retrofit2.Callback<TokenResponse>() {
                public void onResponse(Call<TokenResponse> call,
                                       Response<TokenResponse> response) {
                    if (response.isSuccessful()) {
                        TokenResponse responseToken = response.body();
                        String tokenResp = responseToken.getAccessToken();
                        long ahora = new Date().getTime();
                        // expiresIn is a decimal string of seconds, turned here into an absolute
                        // expiry time in milliseconds. With now = 1,000,000 ms and "3600",
                        // expiraEn = 1,000,000 + 3,600,000 = 4,600,000.
                        long expiraEn = ahora + Long.parseLong(responseToken.getExpiresIn()) * 1000;
                        String tipo = responseToken.getTokenType();

                        Session newSession = new Session(tokenResp, expiraEn, tipo);
                        tokenStore.saveToken(newSession);
                    }
                    // Reached after both a successful and an unsuccessful response, so startup
                    // goes on even without a new token.
                    requestStoragePermission();
                }

                @Override
                public void onFailure(Call<TokenResponse> call, Throwable t) {
                    requestStoragePermission();
                }
            });
        } else {
            requestStoragePermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // A grant goes on through requestStoragePermission. A denial, or an empty result
                // (the request was interrupted), goes on without the permission rather than asking
                // again, which would repeat without end for a user who keeps denying it.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestStoragePermission();
                } else {
                    new AssetCopyThread().start();
                }
                break;
            }
        }
    }
}
