/*
 * Starts the camera stub as a separate JVM that serves a folder, waits until it reports that it is
 * listening, and lets a test write commands to its standard input. The process runs until close,
 * so callers hold it in try-with-resources or close it in tearDown. The static helpers serve the
 * Robolectric tests: writeJpeg makes noisy JPEG fixtures, await polls a condition while draining
 * the main looper, and enterAddress fills in and confirms an address dialog.
 */
package com.Zenritro.Roscopei2000;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Runs the camera's stand-in, stubs/CameraStub.java, on a folder for a test, and the few steps
 * that the camera tests share.
 */
class CameraStandIn implements AutoCloseable {
    final Process process;
    final Writer input;

    CameraStandIn(File folder, int battery) throws IOException {
        // The child runs the single source file with the same JVM that runs the test, passing the
        // folder path and battery level as arguments. Its stderr is inherited, so failures in the
        // stub show up in the test log.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CameraStub.java",
                folder.getPath(), String.valueOf(battery)).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the stub's first line arrives. Requiring it to start with "listening" means
        // the stub is ready before any activity connects. A null line means the process ended
        // before printing anything.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        assertTrue("stand-in started: " + line, line != null && line.startsWith("listening"));
        input = new OutputStreamWriter(process.getOutputStream());
    }

    void send(String command) throws IOException {
        // Each command is one newline-ended line. The flush is needed because OutputStreamWriter
        // buffers, and the stub would otherwise never see the command.
        input.write(command + "\n");
        input.flush();
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Waiting for the process to end means the next test's stub never starts while this one is
        // still running.
        process.waitFor();
    }

    /** A JPEG of random pixels, so that it is some kilobytes long. */
    static void writeJpeg(File file, int width, int height, long seed) throws IOException {
        // The fixed seed makes every run produce the same bytes. Random colours defeat JPEG
        // compression, so the file stays several kilobytes long.
        Random random = new Random(seed);
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                bm.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
        try (OutputStream out = new FileOutputStream(file)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        // 300 tries with a 50 ms sleep gives the 15 seconds. Idling before each check runs work
        // that other threads posted to the main thread, so a state set by such a post is visible
        // to the condition.
        for (int tries = 0; tries < 300; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Types text into the address dialog's field and presses OK. */
    static void enterAddress(AlertDialog dialog, String text) {
        // The field is found by walking the decor view rather than by id.
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted, such as the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order that returns the first EditText, or null when the tree has
     * none.
     */
    static EditText findEditText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
