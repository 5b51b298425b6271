// Stand-in for MuPDF's com.artifex.mupdf.fitz.Cookie: the MuPDF library can't be had here.
package com.artifex.mupdf.fitz;

/**
 * Passed along with a drawing request; the stand-in's drawing cannot be aborted.
 */
public class Cookie {
}
