/*
 * Picasso request handler that renders PDF pages from a PDFReader for URIs with the solreto
 * scheme, so page images can be requested through Picasso like any other image.
 */
package com.solreto.pdfreader;

import android.graphics.Bitmap;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

public class PageRequestHandler extends RequestHandler {
    private PDFReader reader;

    public PageRequestHandler(PDFReader reader) {
        this.reader = reader;
    }

    @Override
    public boolean canHandleRequest(Request request) {
        return "solreto".equals(request.uri.getScheme());
    }

    // The URI host carries the page number to render.
    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        String host = request.uri.getHost();
        Bitmap bitmap;
        try {
            bitmap = this.reader.renderPage(Integer.valueOf(host).intValue(), request.targetWidth, request.targetHeight);
        } catch (Exception e) {
            // A non-numeric host or a failed render gives a blank bitmap of the target size, which
            // needs a positive target width and height.
            bitmap = Bitmap.createBitmap(request.targetWidth, request.targetHeight, Bitmap.Config.ARGB_8888);
        }
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
