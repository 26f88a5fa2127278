/*
 * Downloads a PDF over HTTP into the app's cache directory and shows its pages in a vertical
 * RecyclerView, rendering each page to a bitmap only when its row is bound. loadOnlinePDF starts a
 * per-document single-thread executor, which downloads the file, opens a PdfRenderer and measures
 * every page. The page ratios are posted back to the main thread, which builds a PageAdapter.
 * Binding a row that has no cached bitmap calls requestPage, which renders on the same executor
 * and posts the bitmap into an LruCache. A generation counter, bumped by every load and by
 * release, makes any result of an older document be dropped.
 */
package com.evrino.rollereye.CustomerView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrino.rollereye.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Shows a PDF from the network as a vertical list of pages. The file is downloaded into the cache
 * directory on a worker thread and its pages are drawn with PdfRenderer, at the list's width, as
 * they scroll into view. While loading a spinner shows; if the download or the file fails, a short
 * text replaces it.
 */
public class PDFView extends FrameLayout {

    private static final String TAG = "PDFView";
    /**
     * Subdirectory of the cache directory that holds the downloaded files.
     */
    private static final String CACHE_DIR = "pdf";

    private RecyclerView pageList;
    private ProgressBar progressBar;
    private TextView messageView;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // The document being loaded or shown; main thread only.
    private Document document;
    // Bumped by every load and by release(); results of an older load are dropped.
    private int generation = 0;

    // Main thread only.
    private PageAdapter adapter;
    private LruCache<Integer, Bitmap> pageCache;
    /**
     * Indexes of pages queued for rendering but not yet returned; this stops a row that is bound
     * again from queuing the same page twice.
     */
    private final Set<Integer> pendingPages = new HashSet<>();

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PDFView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        pageList = new RecyclerView(context);
        pageList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        addView(pageList, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.GONE);
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageView.setVisibility(View.GONE);
        addView(messageView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // A quarter of the heap for page bitmaps, counted in kilobytes.
        int cacheKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 4);
        // Sized in kilobytes to match cacheKb. Example: with a 256 MB heap the limit is 65536 KB;
        // a 1080 x 1527 ARGB_8888 page takes 6596640 bytes, about 6442 KB, so about ten pages stay
        // cached and the least recently used ones are dropped.
        pageCache = new LruCache<Integer, Bitmap>(cacheKb) {
            @Override
            protected int sizeOf(Integer key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    /**
     * Downloads and shows the PDF at the given address.
     * @param encodedUrl the address percent-encoded as a whole (Uri.encode); it is decoded here
     */
    public void loadOnlinePDF(String encodedUrl) {
        // release closes the previous document and bumps generation; the extra increment then
        // gives this load its own number, and every posted result is checked against it.
        release();
        final int myGeneration = ++generation;
        pageList.setAdapter(null);
        messageView.setVisibility(View.GONE);

        // A null address is not decoded; a null or empty address shows the error text at once,
        // without starting a worker.
        final String url = encodedUrl == null ? null : Uri.decode(encodedUrl);
        if (url == null || url.isEmpty()) {
            showError();
            return;
        }
        progressBar.setVisibility(View.VISIBLE);

        final File dir = new File(getContext().getCacheDir(), CACHE_DIR);
        // The file name is the hex hash of the decoded address, so loading the same address again
        // writes over the same file.
        final File file = new File(dir, Integer.toHexString(url.hashCode()) + ".pdf");
        final Document doc = new Document();
        // Set before the task starts, so that release, run by a later load or by detaching, can
        // find this document and cancel it.
        document = doc;
        doc.executor.execute(new Runnable() {
            @Override
            public void run() {
                final float[] pageRatios;
                try {
                    download(doc, url, dir, file);
                    pageRatios = openRenderer(doc, file);
                } catch (Exception e) {
                    Log.e(TAG, "loadOnlinePDF failed: " + url, e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (myGeneration == generation) {
                                showError();
                            }
                        }
                    });
                    return;
                }
                // Posted to the main thread because the views and the adapter may only be touched
                // there.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (myGeneration == generation) {
                            showPages(pageRatios);
                        }
                    }
                });
            }
        });
    }

    /**
     * Worker thread. Writes the response into a temporary file first, so a broken download never
     * leaves a half file under the final name.
     */
    private void download(Document doc, String url, File dir, File file) throws IOException {
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        Call call = client.newCall(new Request.Builder().url(url).build());
        // Published through the volatile field so that release on the main thread can cancel the
        // blocking execute below.
        doc.call = call;
        // release() may have run before the call existed.
        if (doc.released) {
            call.cancel();
        }
        File tmp = new File(dir, file.getName() + ".tmp");
        // try-with-resources closes the response even when the status check throws; a non-success
        // status or a missing body becomes an IOException.
        try (Response response = call.execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code());
            }
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } finally {
            // Cleared afterwards so release does not cancel a call that has already finished.
            doc.call = null;
        }
        // The old copy is deleted before the rename; if either step fails, the load fails instead
        // of showing an older file.
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot replace " + file);
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("cannot rename " + tmp);
        }
    }

    /**
     * Worker thread. Opens the file and returns height/width of every page.
     */
    private float[] openRenderer(Document doc, File file) throws IOException {
        // The descriptor and renderer are stored in doc before any later step can throw, so a
        // later release can still close them after a failure.
        doc.fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer = new PdfRenderer(doc.fileDescriptor);
        doc.renderer = renderer;
        int count = renderer.getPageCount();
        if (count <= 0) {
            throw new IOException("no pages");
        }
        float[] ratios = new float[count];
        for (int i = 0; i < count; i++) {
            PdfRenderer.Page page = renderer.openPage(i);
            // Ratio is height over width. Example: a 612 x 792 page gives 792 / 612 = 1.294; a
            // page that reports zero width falls back to the fixed 1.414.
            ratios[i] = page.getWidth() > 0 ? (float) page.getHeight() / page.getWidth() : 1.414f;
            page.close();
        }
        return ratios;
    }

    /**
     * Worker thread. Draws one page on white at the given width.
     */
    private Bitmap renderPage(Document doc, int index, int width, float ratio) {
        PdfRenderer renderer = doc.renderer;
        if (renderer == null) {
            return null;
        }
        // Example: width 1080 and ratio 1.294 give a 1080 x 1398 bitmap; the height is at least 1
        // pixel, so createBitmap never receives zero.
        int height = Math.max(1, Math.round(width * ratio));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Filled white first, so areas the page leaves unpainted show as white instead of
        // transparent.
        bitmap.eraseColor(Color.WHITE);
        PdfRenderer.Page page = renderer.openPage(index);
        try {
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        } finally {
            page.close();
        }
        return bitmap;
    }

    private void showPages(float[] pageRatios) {
        progressBar.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        // The cache and the pending set are reset because their keys are page indexes, which would
        // otherwise match pages of the previous document.
        pageCache.evictAll();
        pendingPages.clear();
        adapter = new PageAdapter(pageRatios);
        pageList.setAdapter(adapter);
    }

    private void showError() {
        progressBar.setVisibility(View.GONE);
        pageList.setAdapter(null);
        messageView.setText(R.string.views_pdf_load_fail);
        messageView.setVisibility(View.VISIBLE);
    }

    private int pageWidth() {
        // Before the list is laid out its width is 0, so the screen width is used instead; this
        // value sets both the row heights and the bitmap widths.
        int width = pageList.getWidth() - pageList.getPaddingLeft() - pageList.getPaddingRight();
        if (width <= 0) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        return width;
    }

    /**
     * Main thread. Queues one page on the worker unless it is already queued.
     */
    private void requestPage(final int index, final int width, final float ratio) {
        // document is null after release, so no work is queued for a closed document.
        final Document doc = document;
        if (doc == null || pendingPages.contains(index)) {
            return;
        }
        pendingPages.add(index);
        // Captured now so that a bitmap finishing after a new load or a release is dropped and
        // never enters the new document's cache.
        final int myGeneration = generation;
        try {
            doc.executor.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap rendered = null;
                    try {
                        rendered = renderPage(doc, index, width, ratio);
                    } catch (Exception e) {
                        Log.e(TAG, "render page " + index + " failed", e);
                    }
                    final Bitmap bitmap = rendered;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (myGeneration != generation) {
                                return;
                            }
                            // A failed render returns no bitmap but still clears the pending mark,
                            // so the page is tried again the next time its row is bound.
                            pendingPages.remove(index);
                            if (bitmap != null) {
                                pageCache.put(index, bitmap);
                                if (adapter != null) {
                                    // Rebinding the row makes onBindViewHolder find the bitmap in
                                    // the cache.
                                    adapter.notifyItemChanged(index);
                                }
                            }
                        }
                    });
                }
            });
        } catch (RejectedExecutionException e) {
            // If the executor has already been shut down, the mark is removed so the page can be
            // requested again.
            pendingPages.remove(index);
        }
    }

    /**
     * Stops a running download and closes the renderer of the current document.
     */
    private void release() {
        // Bumping generation first makes every result still running or posted for the old document
        // be ignored.
        generation++;
        final Document doc = document;
        document = null;
        if (doc != null) {
            doc.released = true;
            Call call = doc.call;
            if (call != null) {
                // Cancelling makes a blocked execute or body read throw, so the worker leaves the
                // download early; its error post is then ignored because generation has moved on.
                call.cancel();
            }
            try {
                // Queued after any render in progress, so no page is open when it closes.
                doc.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        closeRenderer(doc);
                    }
                });
            } catch (RejectedExecutionException ignored) {
                // Already shut down.
            }
            // shutdown lets the tasks already queued, closeRenderer included, run before the
            // thread ends; later requests are rejected.
            doc.executor.shutdown();
        }
        pendingPages.clear();
        pageCache.evictAll();
        adapter = null;
    }

    /**
     * Runs on the document's worker thread. Each field is nulled after closing, so a second call
     * does nothing, and renderPage returns null once the renderer is gone.
     */
    private void closeRenderer(Document doc) {
        if (doc.renderer != null) {
            doc.renderer.close();
            doc.renderer = null;
        }
        if (doc.fileDescriptor != null) {
            try {
                doc.fileDescriptor.close();
            } catch (IOException e) {
                Log.w(TAG, "close pdf", e);
            }
            doc.fileDescriptor = null;
        }
    }

    /**
     * One loaded document. Its single worker thread does the download and every PdfRenderer
     * call: the renderer allows only one open page at a time and is not thread-safe.
     */
    private static class Document {
        /**
         * One thread per document, so tasks of different loads never share a renderer, and each
         * document closes its own.
         */
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        /**
         * volatile because the worker writes these fields while release reads or sets them on the
         * main thread.
         */
        volatile Call call;
        volatile boolean released;
        // Worker thread only.
        PdfRenderer renderer;
        ParcelFileDescriptor fileDescriptor;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Posted results still waiting are removed first; release then stops the worker and frees
        // the renderer and the cached bitmaps.
        mainHandler.removeCallbacksAndMessages(null);
        release();
    }

    private class PageAdapter extends RecyclerView.Adapter<PageAdapter.PageHolder> {
        private final float[] pageRatios;

        PageAdapter(float[] pageRatios) {
            this.pageRatios = pageRatios;
        }

        class PageHolder extends RecyclerView.ViewHolder {
            final ImageView imageView;

            PageHolder(ImageView imageView) {
                super(imageView);
                this.imageView = imageView;
            }
        }

        @NonNull
        @Override
        public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setBackgroundColor(Color.WHITE);
            // The height is replaced in onBindViewHolder; WRAP_CONTENT holds only until the first
            // bind.
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A thin gap between pages.
            params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                    parent.getResources().getDisplayMetrics());
            imageView.setLayoutParams(params);
            return new PageHolder(imageView);
        }

        @Override
        public void onBindViewHolder(@NonNull PageHolder holder, int position) {
            int width = pageWidth();
            float ratio = pageRatios[position];
            // The page keeps its height before its bitmap arrives, so the list does not jump.
            ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
            // Same height formula as renderPage, so the row and its later bitmap match in size.
            params.height = Math.max(1, Math.round(width * ratio));
            holder.imageView.setLayoutParams(params);

            Bitmap bitmap = pageCache.get(position);
            // Setting a null bitmap clears the image a recycled row showed for another page.
            holder.imageView.setImageBitmap(bitmap);
            if (bitmap == null) {
                requestPage(position, width, ratio);
            }
        }

        @Override
        public int getItemCount() {
            // One row for each page measured in openRenderer.
            return pageRatios.length;
        }
    }
}
