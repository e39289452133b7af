/*
 * Validates a label job given as JSON and turns its base64 PNG labels into a PDF with one page per
 * copy, or into packed raster rows. media checks the 62 mm roll and its length, height derives the
 * expected image height in 300 DPI dots from that, images checks label and copy counts, and bitmap
 * decodes one label only after its size matches. save runs these checks in that order before
 * drawing; raster works on an already decoded bitmap.
 */
package com.valneto.lite.lab;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** One-page-per-label PDF for 62 mm tape at 300 DPI. */
final class LabelPrint {
    /**
     * 62 mm in PDF points: 4464 / 25.4 ≈ 175.75, rounded to 176 in save.
     */
    private static final double WIDTH_POINTS = 62 * 72 / 25.4;
    private static final double MM_PER_INCH = 25.4;

    static int media(JSONObject job) throws Exception {
        if (job.optInt("width") != 62) throw new IOException("Usa un rollo de 62 mm.");
        String media = job.optString("media");
        int length = job.getInt("length");
        // Die-cut rolls need their exact length; continuous tape accepts 29 to 100 mm and is
        // reported as 0.
        if (media.equals("die29") && length == 29) return 29;
        if (media.equals("die100") && length == 100) return 100;
        if (media.equals("continuous") && length >= 29 && length <= 100) return 0;
        throw new IOException("Formato de rollo inválido.");
    }

    static int height(JSONObject job) throws Exception {
        int dieLength = media(job);
        if (dieLength == 29) return 271;
        if (dieLength == 100) return 1109;
        // Continuous labels subtract 6 mm before converting to dots, e.g. length 50 gives round(44
        // * 300 / 25.4) = 520.
        return (int) Math.round((job.getInt("length") - 6) * 300 / MM_PER_INCH);
    }

    static JSONArray images(JSONObject job) throws Exception {
        media(job);
        JSONArray items = job.getJSONArray("images");
        if (items.length() < 1 || items.length() > 100) throw new IOException("Selecciona de 1 a 100 etiquetas.");
        int total = 0;
        for (int index = 0; index < items.length(); index++) {
            int copies = items.getJSONObject(index).getInt("copies");
            if (copies < 1 || copies > 100) throw new IOException("Copias inválidas.");
            total += copies;
        }
        // Besides the per-entry limit, the sum of copies over all entries is capped at 100 pages.
        if (total > 100) throw new IOException("Máximo 100 etiquetas por trabajo.");
        return items;
    }

    static Bitmap bitmap(JSONObject label, int height) throws Exception {
        String uri = label.getString("image");
        // Only a base64 PNG data URI of at most 200000 characters passes.
        if (uri.length() > 200_000 || !uri.matches("data:image/png;base64,[A-Za-z0-9+/]+={0,2}"))
            throw new IOException("Imagen de etiqueta inválida.");
        byte[] source = Base64.decode(uri.substring(uri.indexOf(',') + 1), Base64.DEFAULT);
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        // Reading only the bounds first rejects an image that is not 696 dots wide by the roll's
        // height before a full bitmap is allocated.
        BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
        if (bounds.outWidth != 696 || bounds.outHeight != height) throw new IOException("La imagen no coincide con el rollo.");
        Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length);
        if (bitmap == null) throw new IOException("No se pudo leer la etiqueta.");
        return bitmap;
    }

    static void save(JSONObject job, OutputStream output) throws Exception {
        JSONArray labels = images(job); int contentHeight = height(job); int page = 1;
        PdfDocument document = new PdfDocument();
        try {
            for (int labelIndex = 0; labelIndex < labels.length(); labelIndex++) {
                JSONObject label = labels.getJSONObject(labelIndex); Bitmap bitmap = bitmap(label, contentHeight);
                // The bitmap is recycled once all its copies are drawn, even if a page fails.
                try {
                    for (int ignored = 0; ignored < label.getInt("copies"); ignored++) {
                        int pageWidth = (int) Math.round(WIDTH_POINTS);
                        // Page height follows the roll length, e.g. 29 mm gives round(29 * 72 /
                        // 25.4) = 82 pt, while a 271-dot image is 271 * 72 / 300 = 65.04 pt tall
                        // and is centred inside it.
                        int pageHeight = (int) Math.round(job.getInt("length") * 72 / MM_PER_INCH);
                        PdfDocument.Page outputPage = document.startPage(new PdfDocument.PageInfo.Builder(
                                pageWidth, pageHeight, page++).create());
                        Canvas canvas = outputPage.getCanvas(); canvas.drawColor(Color.WHITE);
                        float printedHeight = contentHeight * 72 / 300.0f;
                        // Filtering is off so the dots are scaled without smoothing.
                        Paint paint = new Paint(); paint.setFilterBitmap(false);
                        // 167.04 pt is the 696-dot label width at 300 DPI.
                        canvas.drawBitmap(bitmap, null, new RectF(
                                (pageWidth - 167.04f) / 2f,
                                (pageHeight - printedHeight) / 2f,
                                (pageWidth + 167.04f) / 2f,
                                (pageHeight + printedHeight) / 2f), paint);
                        document.finishPage(outputPage);
                    }
                } finally { bitmap.recycle(); }
            }
            // Output is written only after every label has been validated and drawn; the document
            // is closed even on failure.
            document.writeTo(output);
        } finally { document.close(); }
    }

    /** Raw raster: 90-byte rows, horizontally mirrored, most significant bit first. */
    static byte[] raster(Bitmap bitmap) {
        // Each row is 90 bytes, 720 bits, for 696 pixels; a bitmap narrower than 696 makes
        // getPixel throw.
        int height = bitmap.getHeight(); byte[] packed = new byte[height * 90];
        for (int y = 0; y < height; y++) for (int x = 0; x < 696; x++) {
            int pixel = bitmap.getPixel(x, y);
            int alpha = Color.alpha(pixel);
            int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
            // Pixels are blended over white by alpha before the threshold: fully transparent reads
            // as 255 and stays blank, opaque black reads as 0 and is set; anything below 160
            // prints.
            if ((luminance * alpha + 255 * (255 - alpha)) / 255 < 160) {
                // Mirroring maps x to bit 707 - x: x = 0 lands in byte 88 with mask 0x10, x = 695
                // in byte 1 with mask 0x08, so the first 12 and last 12 bits of every row stay
                // clear.
                int bit = 707 - x;
                packed[y * 90 + bit / 8] |= (byte) (0x80 >> (bit % 8));
            }
        }
        return packed;
    }
}
