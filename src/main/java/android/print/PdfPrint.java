package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import lt.cyvania.utils.AppLog;

/**
 * Writes what a PrintDocumentAdapter prints (such as a WebView's) straight to a PDF file, with no
 * print dialog. It lives in the android.print package because the adapter's result callbacks
 * cannot be built from outside it in the public SDK.
 */
public class PdfPrint {

    private static final String TAG = PdfPrint.class.getSimpleName();

    private final PrintAttributes printAttributes;

    public PdfPrint(PrintAttributes printAttributes) {
        this.printAttributes = printAttributes;
    }

    /**
     * Lays the document out with the attributes given to the constructor, then writes all its
     * pages to dir/fileName. dir is created when missing and an existing file is overwritten.
     * The adapter may finish later, on its own thread; failures are only logged.
     */
    public void print(final PrintDocumentAdapter printAdapter, final File dir, final String fileName) {
        printAdapter.onLayout(null, printAttributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final ParcelFileDescriptor output = getOutputFile(dir, fileName);
                if (output == null) {
                    return;
                }
                printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                close(output);
                                AppLog.INSTANCE.fd(TAG, "PDF written: " + fileName);
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                close(output);
                                AppLog.INSTANCE.e("PDF write failed: " + error);
                            }

                            @Override
                            public void onWriteCancelled() {
                                close(output);
                            }
                        });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                AppLog.INSTANCE.e("PDF layout failed: " + error);
            }
        }, null);
    }

    private ParcelFileDescriptor getOutputFile(File dir, String fileName) {
        if (!dir.exists() && !dir.mkdirs()) {
            AppLog.INSTANCE.e("Cannot create directory " + dir.getPath());
            return null;
        }
        try {
            return ParcelFileDescriptor.open(new File(dir, fileName), ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        } catch (IOException e) {
            AppLog.INSTANCE.e(e);
            return null;
        }
    }

    private void close(ParcelFileDescriptor output) {
        try {
            output.close();
        } catch (IOException e) {
            AppLog.INSTANCE.e(e);
        }
    }
}
