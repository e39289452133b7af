/*
 * Turns a JSON receipt or report model into PDF pages, either through the Android print framework
 * or by writing straight to an output stream. The constructor copies and checks the model and
 * decodes an optional base64 logo. prepare then wraps the rows into fixed-height lines, reserves
 * room for the logo and QR blocks, and sets the page geometry and page count. onWrite and save
 * draw those lines page by page, so prepare must run (through onLayout or inside save) before any
 * drawing. onFinish marks the adapter finished and queues the logo bitmap for recycling on the
 * worker executor.
 */
package com.valneto.lite.lab;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Base64;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Layout state (width, height, font, pad, lines, pages, perPage) is shared between prepare and the
 * two drawing paths, and every field is overwritten on each prepare call.
 */
final class PdfPrint extends PrintDocumentAdapter {
    interface Notice { void error(String message); }
    private final Activity activity;
    private final JSONObject model;
    private final Notice notice;
    private int width, height;
    private float font, pad, logoHeight;
    private Bitmap logo;
    private final ExecutorService worker;
    /**
     * onFinish sets this flag and the worker task reads it, so volatile makes the change visible
     * across threads.
     */
    private volatile boolean finished;
    /**
     * Each entry fills one row slot of height font*rowFactor(), which lets the page count be
     * computed by plain division.
     */
    private final List<Row> lines=new ArrayList<>();
    private int pages;

    PdfPrint(Activity activity, JSONObject model, ExecutorService worker, Notice notice) throws Exception {
        this.activity = activity;
        // Round-tripping through a string gives this adapter its own model, so later edits to the
        // caller's object have no effect on layout or drawing.
        this.model = new JSONObject(model.toString());
        this.worker = worker;
        this.notice = notice;
        JSONArray rows=this.model.getJSONArray("rows");
        // Accepts only 1 to 4000 rows, and each row's text may be at most 2000 characters; a row
        // without "text" makes getString throw.
        if(rows.length()<1||rows.length()>4000) throw new IllegalArgumentException("Documento demasiado grande.");
        for(int i=0;i<rows.length();i++) if(rows.getJSONObject(i).getString("text").length()>2000) throw new IllegalArgumentException("Renglón demasiado largo.");
        String data=this.model.optString("logo");
        if(!data.isEmpty()){
            // The logo must be a PNG, JPEG or WEBP data URL under 180000 characters; only the part
            // after the comma is decoded.
            if(data.length()>=180000||!data.matches("data:image/(png|jpeg|webp);base64,[A-Za-z0-9+/]+={0,2}")) throw new IllegalArgumentException("Logo inválido.");
            byte[] source=Base64.decode(data.substring(data.indexOf(',')+1), Base64.DEFAULT);
            // Decoding with inJustDecodeBounds reads only the size, so an image over 512 px is
            // rejected before its pixels are allocated; undecodable data leaves the sizes below 1
            // and is rejected too.
            BitmapFactory.Options bounds=new BitmapFactory.Options(); bounds.inJustDecodeBounds=true;
            BitmapFactory.decodeByteArray(source,0,source.length,bounds);
            if(bounds.outWidth<1||bounds.outHeight<1||bounds.outWidth>512||bounds.outHeight>512) throw new IllegalArgumentException("Usa un logo reducido.");
            logo=BitmapFactory.decodeByteArray(source,0,source.length);
        }
    }

    void open(){
        try{
            PrintManager printManager=(PrintManager)activity.getSystemService(Context.PRINT_SERVICE);
            if(printManager==null) throw new IllegalStateException("Android no ofrece servicio de impresión.");
            // Any width other than 58 falls back to 80 mm.
            int mm=model.optInt("width",80)==58?58:80;
            // The height is about 13 points per row plus 90, converted to mils; 20 rows give 350
            // pt, which is 4861 mils, and the floor is 1000 mils.
            int ticketHeight=Math.max(1000,(int)((model.getJSONArray("rows").length()*13+90)*1000/72.0));
            // Media sizes are in thousandths of an inch, so an 80 mm ticket is 80*1000/25.4 = 3149
            // mils wide.
            PrintAttributes.MediaSize size=model.optString("kind").equals("report")
                    ? PrintAttributes.MediaSize.ISO_A4
                    : new PrintAttributes.MediaSize("LITE_TICKET","Ticket "+mm+" mm",(int)(mm*1000/25.4),ticketHeight);
            printManager.print("RestoPV · "+model.optString("title","Comprobante"),this,new PrintAttributes.Builder().setMediaSize(size).setMinMargins(PrintAttributes.Margins.NO_MARGINS).setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).build());
        }catch(Exception e){notice.error("No se pudo abrir el PDF: "+e.getMessage());}
    }
    private static final class Row{final String text,kind;Row(String text,String kind){this.text=text;this.kind=kind;}}

    private Paint paint(String kind){
        Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(Color.BLACK); p.setTextSize(kind.equals("heading")?font*1.35f:font);
        // The "ornate", "cafe" and "elegant" designs use a serif face, and headings are bold at
        // 1.35 times the font size.
        p.setTypeface(Typeface.create(java.util.Arrays.asList("ornate","cafe","elegant").contains(model.optString("design"))?Typeface.SERIF:Typeface.SANS_SERIF,kind.equals("heading")?Typeface.BOLD:Typeface.NORMAL));
        return p;
    }

    @Override public void onLayout(PrintAttributes oldAttributes,PrintAttributes attributes,CancellationSignal cancel,LayoutResultCallback callback,Bundle extras){
        // After onFinish every layout request is reported as cancelled.
        if(cancel.isCanceled()||finished){callback.onLayoutCancelled();return;}
        try{
            prepare(attributes);
            callback.onLayoutFinished(new PrintDocumentInfo.Builder("Valneto-Lite.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pages).build(),true);
        }catch(Exception e){
            callback.onLayoutFailed(e.getMessage());
            notice.error("No se pudo preparar el PDF: " + e.getMessage());
        }
    }

    /**
     * Returns the row height as a multiple of the font size: 1.8 without a layout object,
     * otherwise 1.7 for compact, 2.2 for relaxed and 1.9 otherwise.
     */
    private float rowFactor() {
        JSONObject layout = model.optJSONObject("layout");
        if (layout == null) return 1.8f;
        String spacing = layout.optString("spacing");
        return "compact".equals(spacing) ? 1.7f : "relaxed".equals(spacing) ? 2.2f : 1.9f;
    }

    private void prepare(PrintAttributes attributes) throws Exception {
        PrintAttributes.MediaSize size = attributes.getMediaSize();
        if (size == null) throw new IllegalArgumentException("Selecciona el tamaño de papel.");
        // Mils become points (1/72 inch): the 3149-mil ticket is 226 pt wide, which is under 300,
        // so pad 6 and font 8 apply; A4 at 8267 mils is 595 pt, which gives pad 28 and font 11.
        width = Math.max(100, size.getWidthMils() * 72 / 1000);
        height = Math.max(100, size.getHeightMils() * 72 / 1000);
        pad = width < 300 ? 6 : 28; font = width < 300 ? 8 : 11;
        JSONObject layout = model.optJSONObject("layout");
        if (layout != null) {
            font = "large".equals(layout.optString("font")) ? 10 : "small".equals(layout.optString("font")) ? 7 : 8.5f;
            // marginMm is capped at 4 mm and the result floored at 3 pt, so the default 2 mm gives
            // 5.67 pt and 0 or a negative value gives 3 pt.
            pad = Math.max(3, Math.min(4, layout.optInt("marginMm", 2)) * 72f / 25.4f);
        }
        // Clearing is needed because onLayout and save can call prepare more than once.
        lines.clear();
        if (logo != null) {
            // The logo takes one "logo" row plus enough blank rows to cover its height; with no
            // layout, font 8 and factor 1.8, logoHeight is at most 36 pt, which adds ceil(36/14.4)
            // = 3 blank rows.
            float grid = layout == null ? 1 : "small".equals(layout.optString("logoSize")) ? .25f : "large".equals(layout.optString("logoSize")) ? .65f : .45f;
            logoHeight = Math.min(layout == null ? font * 4.5f : 80, (width - pad * 2) * grid * logo.getHeight() / logo.getWidth());
            lines.add(new Row("", "logo"));
            for (int k = 0; k < Math.ceil(logoHeight / (font * rowFactor())); k++) lines.add(new Row("", "normal"));
        }
        JSONArray rows = model.getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String kind = row.optString("kind", "normal");
            // Control characters become spaces so they neither break measuring nor reach drawText.
            String text = row.getString("text").replaceAll("[\\p{Cntrl}]", " ");
            Paint p = paint(kind);
            // An empty row still keeps one blank line of its kind.
            if (text.isEmpty()) { lines.add(new Row("", kind)); continue; }
            while (!text.isEmpty()) {
                // breakText counts how many characters fit within the text area, less 4 points of
                // slack.
                int count = p.breakText(text, true, width - pad * 2 - 4, null);
                if (count < 1) throw new IllegalArgumentException("Papel demasiado estrecho.");
                // Breaks at the last space only if it lies past half the fitted count; with 30
                // fitting characters a space at 20 wraps there, while a space at 10 forces a break
                // mid-word at 30.
                if (count < text.length()) { int space = text.lastIndexOf(' ', count); if (space > count / 2) count = space; }
                lines.add(new Row(text.substring(0, count), kind)); text = text.substring(count).trim();
            }
        }
        // With A4 at 842 pt, pad 28, font 11 and factor 1.8 this is (842-56)/19.8, giving 39 rows
        // per page.
        perPage = Math.max(1, (int) ((height - pad * 2) / (font * rowFactor())));
        for (int i = 0; i < lines.size(); i++) if (lines.get(i).kind.equals("qr")) {
            if (perPage < 9) throw new IllegalArgumentException("Papel insuficiente para QR.");
            // A QR row needs 9 slots on one page; with 39 per page and a QR at index 35 only 4
            // fit, so 4 blank rows push it to index 39, the top of the next page, and 8 "qr-space"
            // rows then reserve its area.
            int fit = perPage - (i % perPage); if (fit < 9) { for (int k=0;k<fit;k++) lines.add(i,new Row("","normal")); i += fit; }
            for (int k=0;k<8;k++) lines.add(i+1,new Row("","qr-space")); i += 8;
        }
        // Ceiling division, so one row over a full page adds a page.
        pages = Math.max(1, (lines.size() + perPage - 1) / perPage);
        if (pages > 500) throw new IllegalArgumentException("El documento supera 500 páginas.");
    }
    private int perPage;

    /**
     * Draws the model's "qr" matrix, a list of n strings of '0' and '1' with n from 21 to 177, as
     * black squares.
     */
    private void drawQr(Canvas canvas, float cx, float top, float edge) throws Exception {
        JSONObject qr = model.optJSONObject("qr");
        if (qr == null) return;
        JSONArray matrix = qr.getJSONArray("matrix");
        int n = matrix.length();
        if (n < 21 || n > 177) throw new IOException("QR inválido.");
        // Dividing the edge by n+8 leaves a 4-module blank border on each side; for example, edge
        // 104 and n 25 give modules of 104/33, about 3.15 pt.
        float module = edge / (n + 8), left = cx - edge / 2f;
        Paint p = new Paint(); p.setColor(Color.BLACK);
        for (int y = 0; y < n; y++) {
            String row = matrix.getString(y);
            if (row.length() != n || !row.matches("[01]+")) throw new IOException("QR inválido.");
            for (int x = 0; x < n; x++) if (row.charAt(x) == '1') {
                canvas.drawRect(left + (x + 4) * module, top + (y + 4) * module, left + (x + 5) * module, top + (y + 5) * module, p);
            }
        }
    }

    /**
     * Ranges are zero-based and include both ends, matching the pageNumber loop in onWrite.
     */
    private boolean requested(int index, PageRange[] ranges) {
        for (PageRange range : ranges)
            if (index >= range.getStart() && index <= range.getEnd()) return true;
        return false;
    }

    @Override public void onWrite(PageRange[] ranges, ParcelFileDescriptor fd, CancellationSignal cancel, WriteResultCallback callback) {
        List<Row> pageRows=new ArrayList<>(lines);
        int w=width,h=height,total=pages,rowsPerPage=perPage;float textSize=font,spacing=pad;
        // Rendering runs on the worker executor, every callback is posted back with runOnUiThread,
        // and the finally block closes the PdfDocument on every path, including the early cancel
        // returns.
        worker.submit(()->{PdfDocument pdf=new PdfDocument();try{
            // Rows and layout values are copied beforehand so a later onLayout
            // cannot change them while the pages are being written.
            if(finished||rowsPerPage<1) throw new IOException("Vuelve a abrir el comprobante.");
            List<PageRange> written=new ArrayList<>();
            for(int pageNumber=0;pageNumber<total;pageNumber++){
                if(cancel.isCanceled()){activity.runOnUiThread(callback::onWriteCancelled);return;}
                // Pages that were not requested are skipped but keep their original page numbers,
                // and only pages actually drawn go into the reported ranges.
                if(!requested(pageNumber,ranges))continue;
                PdfDocument.Page page=pdf.startPage(new PdfDocument.PageInfo.Builder(w,h,pageNumber+1).create());
                // The first baseline sits one heading height below the top pad, so a heading on
                // the first row is not clipped.
                Canvas canvas=page.getCanvas(); canvas.drawColor(Color.WHITE);float y=spacing+textSize*1.35f;
                for(int i=pageNumber*rowsPerPage,end=Math.min(pageRows.size(),(pageNumber+1)*rowsPerPage);i<end;i++){
                    Row row=pageRows.get(i);Paint p=paint(row.kind);boolean center=row.kind.equals("heading")||row.kind.equals("center"),right=row.kind.equals("right");
                    p.setTextAlign(center?Paint.Align.CENTER:right?Paint.Align.RIGHT:Paint.Align.LEFT);
                    // The QR square is at most 13 font sizes tall, while its 9 reserved rows span
                    // at least 9*1.7 = 15.3 font sizes; a logo is scaled to fit both the text
                    // width and logoHeight and is centred.
                    if(row.kind.equals("qr")){drawQr(canvas,w/2f,y-textSize,Math.min(w-2*spacing,13*textSize));}
                    else if(row.kind.equals("logo")&&logo!=null){float scale=Math.min((w-2*spacing)/logo.getWidth(),logoHeight/logo.getHeight());float bw=logo.getWidth()*scale,bh=logo.getHeight()*scale;canvas.drawBitmap(logo,null,new RectF((w-bw)/2f,y-textSize,(w+bw)/2f,y-textSize+bh),p);} else if(row.kind.equals("rule")){canvas.drawLine(spacing,y-textSize/2f,w-spacing,y-textSize/2f,p);} else canvas.drawText(row.text,center?w/2f:right?w-spacing:spacing,y,p);y+=rowFactor()*textSize;
                }
                String design=model.optString("design");
                // For framed and ornate designs the border stops at the last drawn row when that
                // comes before the bottom margin, so a short page gets a short frame; ornate adds
                // a second rectangle 2 points inside.
                if(java.util.Arrays.asList("framed","ornate").contains(design)){Paint border=new Paint();border.setStyle(Paint.Style.STROKE);border.setStrokeWidth(.6f);float inset=spacing-3,rightEdge=w-spacing,bottomEdge=h-spacing;canvas.drawRect(inset,inset,rightEdge+3,Math.min(bottomEdge+3,y),border);if(design.equals("ornate"))canvas.drawRect(inset+2,inset+2,rightEdge+1,Math.min(bottomEdge+1,y-2),border);}
                pdf.finishPage(page);written.add(new PageRange(pageNumber,pageNumber));
            }
            if(cancel.isCanceled()){activity.runOnUiThread(callback::onWriteCancelled);return;}
            // The whole document goes to the print framework's descriptor, and try-with-resources
            // closes the stream.
            try(FileOutputStream out=new FileOutputStream(fd.getFileDescriptor())){pdf.writeTo(out);}
            PageRange[] result=written.toArray(new PageRange[0]);activity.runOnUiThread(()->callback.onWriteFinished(result));
        }catch(Exception e){activity.runOnUiThread(()->{
            callback.onWriteFailed(e.getMessage());
            notice.error("No se pudo generar el PDF. Puedes reabrir el ticket desde Ventas cobradas.");
        });}
        finally{pdf.close();}});
    }

    /**
     * Draws the same pages on the calling thread without the print framework, with no page ranges
     * and no cancellation; the logo bitmap is recycled and cleared afterwards whatever the
     * outcome.
     */
    void save(OutputStream output) throws Exception {
        if (model.optString("kind").equals("labels")) { LabelPrint.save(model, output); return; }
        boolean report = model.optString("kind").equals("report");
        // The default width here is 58 mm, while open falls back to 80 mm.
        int mm = model.optInt("width",58)==80?80:58;
        PrintAttributes.MediaSize size = report
                ? PrintAttributes.MediaSize.ISO_A4
                : new PrintAttributes.MediaSize("LITE_PDF","Ticket",(int)(mm*1000/25.4),58000);
        try {
            prepare(new PrintAttributes.Builder().setMediaSize(size).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
            if (!report) {
                // A ticket is first laid out on a 58000-mil page to count its lines and then
                // shrunk to fit; 30 lines at font 8, factor 1.8 and pad 6 give 432+12+18 = 462 pt,
                // which is 6417 mils.
                int lengthMils = Math.min(58000, Math.max(1000, (int)Math.ceil((lines.size()*font*rowFactor() + pad*2 + 18)*1000f/72f)));
                size = new PrintAttributes.MediaSize("LITE_PDF","Ticket",(int)(mm*1000/25.4), lengthMils);
                // The second prepare recomputes height, perPage and pages for the shortened page.
                prepare(new PrintAttributes.Builder().setMediaSize(size).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
            }
            List<Row> pageRows=new ArrayList<>(lines); int w=width,h=height,total=pages,rowsPerPage=perPage; float textSize=font,spacing=pad; PdfDocument pdf=new PdfDocument();
            try {
            for(int pageNumber=0;pageNumber<total;pageNumber++){ PdfDocument.Page page=pdf.startPage(new PdfDocument.PageInfo.Builder(w,h,pageNumber+1).create()); Canvas canvas=page.getCanvas(); canvas.drawColor(Color.WHITE); float y=spacing+textSize*1.35f;
                for(int i=pageNumber*rowsPerPage,end=Math.min(pageRows.size(),(pageNumber+1)*rowsPerPage);i<end;i++){ Row row=pageRows.get(i); Paint p=paint(row.kind); boolean center=row.kind.equals("heading")||row.kind.equals("center"),right=row.kind.equals("right");p.setTextAlign(center?Paint.Align.CENTER:right?Paint.Align.RIGHT:Paint.Align.LEFT); if(row.kind.equals("qr")) drawQr(canvas,w/2f,y-textSize,Math.min(w-2*spacing,13*textSize)); else if(row.kind.equals("logo")&&logo!=null){float scale=Math.min((w-2*spacing)/logo.getWidth(),logoHeight/logo.getHeight()),bw=logo.getWidth()*scale,bh=logo.getHeight()*scale;canvas.drawBitmap(logo,null,new RectF((w-bw)/2f,y-textSize,(w+bw)/2f,y-textSize+bh),p);} else if(row.kind.equals("rule"))canvas.drawLine(spacing,y-textSize/2f,w-spacing,y-textSize/2f,p); else canvas.drawText(row.text,center?w/2f:right?w-spacing:spacing,y,p); y+=rowFactor()*textSize; }
                String design=model.optString("design");if(java.util.Arrays.asList("framed","ornate").contains(design)){Paint border=new Paint();border.setStyle(Paint.Style.STROKE);border.setStrokeWidth(.6f);float inset=spacing-3,rightEdge=w-spacing,bottomEdge=h-spacing;canvas.drawRect(inset,inset,rightEdge+3,Math.min(bottomEdge+3,y),border);if(design.equals("ornate"))canvas.drawRect(inset+2,inset+2,rightEdge+1,Math.min(bottomEdge+1,y-2),border);}pdf.finishPage(page);
            }
            pdf.writeTo(output); } finally { pdf.close(); }
        } finally { if(logo!=null){logo.recycle();logo=null;} }
    }
    /**
     * Later onLayout calls then report cancellation and any later write fails; if the executor
     * rejects the recycle task, the bitmap is simply left in place.
     */
    @Override public void onFinish(){finished=true;try{worker.submit(()->{if(logo!=null){logo.recycle();logo=null;}});}catch(RejectedExecutionException ignored){}}
}
