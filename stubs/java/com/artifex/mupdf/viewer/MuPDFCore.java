// Stand-in for the MuPDF Android viewer's MuPDFCore, which can't be had here: the PDF work is
// handed on to Apache PDFBox.
package com.artifex.mupdf.viewer;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.artifex.mupdf.fitz.Cookie;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One open PDF document. Page numbers are 0-based, sizes are in points. Every access to the
 * document is synchronized, since pages are drawn and searched on background threads.
 */
public class MuPDFCore {
    private PDDocument document;
    private PDFRenderer renderer;

    /**
     * Opens the PDF held in buffer; magic is the MIME type. Throws IllegalArgumentException
     * when the buffer is no readable PDF.
     */
    public MuPDFCore(byte[] buffer, String magic) {
        // magic is ignored and only PDF can be opened, whereas MuPDF uses magic to pick the
        // document type.
        try {
            this.document = Loader.loadPDF(buffer);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot open document", e);
        }
        this.renderer = new PDFRenderer(this.document);
    }

    public synchronized int countPages() {
        return this.document.getNumberOfPages();
    }

    /**
     * Size of the page as shown, in points (the crop box, turned by the page rotation).
     */
    public synchronized PointF getPageSize(int page) {
        PDPage pdPage = this.document.getPage(page);
        float width = pdPage.getCropBox().getWidth();
        float height = pdPage.getCropBox().getHeight();
        if (pdPage.getRotation() % 180 != 0) {
            return new PointF(height, width);
        }
        return new PointF(width, height);
    }

    /**
     * Draws the page scaled to pageW x pageH, and copies the patch at patchX, patchY of size
     * patchW x patchH of it into the top left corner of bm.
     */
    public synchronized void drawPage(Bitmap bm, int page, int pageW, int pageH,
                                      int patchX, int patchY, int patchW, int patchH, Cookie cookie) {
        int width = Math.min(patchW, bm.getWidth());
        int height = Math.min(patchH, bm.getHeight());
        PointF size = getPageSize(page);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setBackground(Color.WHITE);
            graphics.clearRect(0, 0, width, height);
            graphics.translate(-patchX, -patchY);
            // cookie is ignored, so a draw cannot be aborted, unlike MuPDF, where the cookie can
            // abort a running draw.
            this.renderer.renderPageToGraphics(page, graphics, pageW / size.x, pageH / size.y);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot draw page " + page, e);
        } finally {
            graphics.dispose();
        }
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        bm.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Boxes, in points from the page's top left corner, of every place where text occurs on
     * the page, ignoring case.
     */
    public synchronized RectF[] searchPage(int page, String text) {
        final StringBuilder chars = new StringBuilder();
        final List<TextPosition> positions = new ArrayList<>();
        try {
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String string, List<TextPosition> textPositions) {
                    for (TextPosition position : textPositions) {
                        for (char c : position.getUnicode().toCharArray()) {
                            chars.append(Character.toLowerCase(c));
                            positions.add(position);
                        }
                    }
                    chars.append(' ');
                    positions.add(null);
                }
            };
            stripper.setStartPage(page + 1);
            stripper.setEndPage(page + 1);
            stripper.getText(this.document);
        } catch (IOException e) {
            return new RectF[0];
        }
        StringBuilder needle = new StringBuilder();
        for (char c : text.toCharArray()) {
            needle.append(Character.toLowerCase(c));
        }
        List<RectF> boxes = new ArrayList<>();
        for (int i = chars.indexOf(needle.toString()); i >= 0 && needle.length() > 0; i = chars.indexOf(needle.toString(), i + 1)) {
            RectF box = null;
            for (int j = i; j < i + needle.length(); j++) {
                TextPosition p = positions.get(j);
                if (p != null) {
                    RectF r = new RectF(p.getXDirAdj(), p.getYDirAdj() - p.getHeightDir(),
                            p.getXDirAdj() + p.getWidthDirAdj(), p.getYDirAdj());
                    if (box == null) {
                        box = r;
                    } else {
                        box.union(r);
                    }
                }
            }
            if (box != null) {
                boxes.add(box);
            }
        }
        return boxes.toArray(new RectF[0]);
    }

    /**
     * Closes the document.
     */
    public synchronized void onDestroy() {
        try {
            this.document.close();
        } catch (IOException e) {
            // Nothing is left to release.
        }
    }
}
