/*
 * Scans QR codes with the back camera and opens a matching URL in WebViewActivity. The
 * QRCodeReaderView calls onQRCodeRead for each decoded code. The handlingResult flag drops further
 * codes while one is being handled, and it stays set once a URL opens, because the activity then
 * finishes. The camera runs only between onResume and onPause, and onCreate must have wired the
 * view before either of them runs.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.solreto.auth.AuthHelper;
import com.solreto.auth.LocationHelper;
import com.keepinmind.altoadige.R;

import java.util.Locale;

public class ScannerActivity extends AppCompatActivity implements QRCodeReaderView.OnQRCodeReadListener {
    /**
     * Blocks re-entry. It is set while a code is processed and is cleared only when the code is
     * rejected, so that a later frame can be tried.
     */
    private boolean handlingResult;
    private QRCodeReaderView scannerView;

    public static Intent createIntent(Context appContext) {
        return new Intent(appContext, ScannerActivity.class);
    }

    @Override
    public void onQRCodeRead(String data, PointF[] points) {
        if (this.handlingResult) {
            return;
        }
        this.handlingResult = true;
        // Only codes carrying the "qr_url*" prefix are handled; the URL follows the prefix.
        if (data.startsWith("qr_url*")) {
            String url = null;
            String host = Uri.parse(data.substring(7)).getHost();
            String ownHost = getString(R.string.deep_linking_host).toLowerCase(Locale.ROOT);
            try {
                // Auth and location parameters are added only for the app's own host, as in
                // WebViewFragment, so they never reach other hosts.
                if (host != null && (host.toLowerCase(Locale.ROOT).equals(ownHost) || host.toLowerCase(Locale.ROOT).endsWith("." + ownHost))) {
                    url = AuthHelper.appendAuthParams(this, LocationHelper.appendLocation(this, data.substring(7)));
                } else {
                    url = data.substring(7);
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
            // The URL must be longer than five characters; a bare "http:" has exactly five and is
            // not opened.
            if (url != null && url.length() > 5) {
                startActivity(WebViewActivity.createIntentFull(this, "", url, false, false, 0, 1));
                finish();
                return;
            }
        }
        // Reached on a wrong prefix or an unusable URL, so the scanner accepts the next code.
        this.handlingResult = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        this.scannerView = (QRCodeReaderView) findViewById(R.id.scanner_view);
        this.scannerView.setOnQRCodeReadListener(this);
        this.scannerView.setQRDecodingEnabled(true);
        this.scannerView.setBackCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.scannerView.stopCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.scannerView.startCamera();
    }
}
