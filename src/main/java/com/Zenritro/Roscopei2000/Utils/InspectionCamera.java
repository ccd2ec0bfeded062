/*
 * Manages one TCP session with a camera at ipAddress, where a listening thread reads framed
 * messages and dispatches them to live video display, photo and AVI capture, status datagrams or
 * remote file download. Every message starts with a 20-byte header: its first four bytes must
 * equal the start tokens and its fifth byte selects the message type. The rest of that header
 * carries datagram or pellet fields, which are decoded straight from the shared buffer before the
 * next read overwrites it. Outgoing control goes through mDatagram and sendDatagram, and file
 * requests go through sendFileSystemInfoRequest. In a library activity the session requests the
 * remote directory, compares it with the local library, asks the user, then downloads the chosen
 * files one chunk per request. UI work is posted with runOnUiThread, while flags such as
 * stopListening, captureVideo and dataReceived are shared between the UI thread, the listener and
 * helper threads.
 */
package com.Zenritro.Roscopei2000.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.Zenritro.Roscopei2000.LibraryActivity;
import com.Zenritro.Roscopei2000.LiveViewActivity;
import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.R;
import com.Zenritro.Roscopei2000.Utils.MJPEG.AviVideoStream;
import com.Zenritro.Roscopei2000.Utils.MJPEG.AviWriter;
import com.Zenritro.Roscopei2000.Utils.MJPEG.BinaryWriter;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.ISODateTimeFormat;

public class InspectionCamera {

    private final static String TAG = InspectionCamera.class.getSimpleName();
    /**
     * Static, so the last address given to connect is shared by every instance;
     * showConnectingSpinner shows it and the listener connects to it on a fixed port.
     */
    static String ipAddress = "";

    /**
     * Milliseconds allowed for the TCP connect in ListeningRunnable before the attempt fails and
     * the thread ends.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    /**
     * Read timeout in milliseconds set on the socket; readStream tolerates
     * SOCKET_TIMEOUT_NUM_TRYS_BEFORE_EXCEPTION of these in a row, so one read call fails after
     * about 10 × 1000 ms = 10 s of silence.
     */
    static final int SOCKET_TIMEOUT = 1000;
    /**
     * Minimum seconds between a disconnect and the next connect; connect compares it with the time
     * saved by setLastConnection.
     */
    static final int CONNECTION_DELAY = 15;                  //15 sec
    static final int SOCKET_TIMEOUT_NUM_TRYS_BEFORE_EXCEPTION = 10;   //retries until we give up!
    /**
     * These four start tokens begin every message in both directions; readHeader rejects any
     * header whose first four bytes differ, and both send methods write them first.
     */
    private static final int WLAN_PROTOCOL_START_TOKEN_1 = 66;
    private static final int WLAN_PROTOCOL_START_TOKEN_2 = 107;
    private static final int WLAN_PROTOCOL_START_TOKEN_3 = 56;
    private static final int WLAN_PROTOCOL_START_TOKEN_4 = 75;
    /**
     * Message type codes carried in byte 4 of the header. decodeStreamData handles NONE,
     * IMAGE_PELLET, DATAGRAM, FIRMWARE_UPDATE, FS_FILE_DATA and FS_INFO_HDR, and ignores any other
     * value; FS_INFO_REQUEST is only sent.
     */
    private static final int WLAN_MT_NONE = 0;
    private static final int WLAN_MT_IMAGE_PELLET = 1;
    private static final int WLAN_MT_DATAGRAM = 2;
    private static final int WLAN_MT_FIRMWARE_UPDATE = 3;
    private static final int WLAN_MT_HANDSHAKE = 4;
    private static final int WLAN_MT_VERSION_INFO = 5;
    private static final int WLAN_MT_FS_INFO_REQUEST = 6;
    private static final int WLAN_MT_FS_INFO_HDR = 7;
    private static final int WLAN_MT_FS_FILE_DATA = 8;
    private static final int WLAN_MT_MAX = 9;
    /**
     * Subtype written at byte 5 of a file-system request: INFO asks for the directory listing,
     * FILE for a chunk of one named file.
     */
    private static final int WLAN_FS_INFO = 1;
    private static final int WLAN_FS_FILE = 2;
    private static final int RO2K_RECEIVER_BUFFER_SIZE = 44096;
    /**
     * Largest number of file bytes requested per chunk; receiveFile asks for less only for the
     * tail of a file.
     */
    private static final int RO2K_RECEIVER_BUFFER_CHUNK_SIZE = 1000;
    /**
     * Capacity of mImageBuffer, which holds either one assembled video frame or one received file
     * chunk.
     */
    private static final int RO2K_IMAGE_BUFFER_SIZE = 307200;
    /**
     * Length of the zero-padded filename field appended at offset 20 of a file request, giving 20
     * + 256 = 276 bytes in all.
     */
    private static final int MAX_WLAN_FILE_NAME_LENGTH = 256;
    private static final int RO2K_RECEIVER_BUFFER_JUNKLENGTH = 2000;

    /**
     * Converts a signed Java byte to its unsigned value 0..255, so (byte)0xF0, which is -16,
     * becomes 240. Every multi-byte little-endian field is assembled from these, so sign extension
     * cannot spread into the upper bits.
     */
    public static int ubyte(byte b) {
        int i = b;
        if (i < 0) i += 256;
        return i;
    }

    /**
     * Byte counters for the whole directory download; handleReceivedData shows their ratio in
     * permille on the progress dialog.
     */
    int mBytesTransferred = 0;
    int mBytesToTransfer = 1;
    /**
     * The listening thread creates the socket and its streams and reads from them. The send
     * methods write to mWriteStream from whichever thread calls them, and they return silently
     * while it is still null.
     */
    Socket mSocket = null;
    InputStream mReadStream = null;
    OutputStream mWriteStream = null;

    //array of remote directory file info
    ArrayList<file_info_struct> mRemoteDir = new ArrayList<>();

    //array used to prevent duplicate transfers
    boolean[] mRemoteDirTransferInfo = null;
    //audio files are currently transferred with the same permission as the jpeg they are linked to
    int[] mAudioFileIndexForJPEGFile = null;

    //number of files in remotedir
    int mRemoteDirSize = 0;
    //state of imagebuffer
    int mImageBufferSize = 0;
    //have we received the remote directory yet?
    boolean mRemoteDirReceived = false;
    //what file are we currently transferring?
    //(ordinal position in the array of file_info_structs
    int mCurrentPosInRemoteDir = 0;
    //what is the write position in the current file once we start transferring?
    int mCurrentFileWritePos = 0;
    //what is the current length of the current file we are transferring, as stored in the wlan file header?
    int mCurrentFileLength = 0;
    /**
     * Name of the remote file now being received; handleReceivedData takes the local extension
     * from it and handleFileTransferComplete decides by it whether the file is audio.
     */
    String mCurrentFileName = null;

    //has a whole directory been transferred? (loop works through every file automatically, unless this is set)
    boolean mDirectoryTransferCompleted = false;
    //is the imagebuffer full with a new image file?
    boolean mImageBufferIsNew = false;
    //is the imagebuffer put to the new file system or not?
    boolean mImageBufferPutToFile = false;
    //name of the remote file currently being written
    String mFileNameForWriting = null;
    //have we completed the current file transfer?
    boolean mFileTransferCompleted = false;

    /**
     * Control state sent by sendDatagram and overwritten field by field by decodeDatagram with
     * what the camera reports. A later send therefore echoes the camera's last values, except for
     * the field the caller just changed.
     */
    Datagram mDatagram = new Datagram();
    /**
     * Shared receive buffer. readStream always fills it from index 0, so each read overwrites the
     * previous one, and decoders must use the header bytes before the payload is read.
     */
    private byte[] buffer = new byte[104096];
    private byte[] mImageBuffer = new byte[RO2K_IMAGE_BUFFER_SIZE];
    /**
     * Set by the UI, the spinner watcher, readStream at end of stream and disconnect; it ends both
     * the listener loop and any readStream in progress, which then returns a short count.
     */
    public boolean stopListening = false;
    public ImageView imgTarget = null;
    public TextView imgText = null;
    public Activity currentActivity = null;
    /**
     * Set by takeImage and cleared after the next frame is saved, so one request saves exactly one
     * frame.
     */
    private boolean captureImage = false;
    /**
     * Volatile because the UI thread toggles it while the listening thread reads it on every frame
     * to start, continue or finish an AVI recording.
     */
    private volatile boolean captureVideo = false;
    /**
     * Created but not started here; connect replaces it with a fresh thread whenever it is not
     * alive, since a Java thread cannot be restarted.
     */
    private Thread listeningThread = new Thread(new ListeningRunnable());
    /**
     * Set by any received message; the connecting spinner's watcher thread polls it to decide
     * whether the connection succeeded.
     */
    boolean dataReceived = false;
    /**
     * The one dialog tracked by showDialog, so opening a new one or calling dismissAllDialogs
     * closes the previous one.
     */
    AlertDialog aldlg = null;
    String writeFileName = "";
    /**
     * Local name of the most recent .WAV file received; the next non-audio file to complete takes
     * it as its audio and clears it.
     */
    String lastAudioFile = null;
    /**
     * Output for the file being downloaded; it stays open across chunks and is closed and cleared
     * when the file completes.
     */
    FileOutputStream writeFile = null;
    boolean hasAudio = false;
    ProgressDialog progress;
    /**
     * Battery value last forwarded to the activity. The -1 start makes the first datagram report,
     * unless the camera itself sends -1.
     */
    int lastBatteryStatus = -1;
    AviWriter aviWriter;
    AviVideoStream stream;
    /**
     * Set by endRecording and cleared by finishVideoRecording, which lets endRecording wait until
     * the listener has closed the AVI.
     */
    volatile boolean waitForCapturingEnd = false;
    /**
     * Start time of the recording, used both for frame pacing and for the mm:ss counter.
     */
    Date captureStart = null;
    /**
     * Last decoded frame when recording started; finishVideoRecording scales it into the video's
     * thumbnail.
     */
    Bitmap videoThumb = null;
    Bitmap lastBitmap = null;
    /**
     * Frame rate written into the AVI; receiveVideoFrame repeats or drops frames so the stored
     * count follows elapsed time at this rate.
     */
    final int FPS_VIDEO_CAPTURE_RATE = 17;
    int framecounter = 0;
    String videoDest = null;
    String videoName = null;

    /**
     * Capture date and time of one remote entry, filled by computeInfoForFile and read by
     * evaluateRemoteDirData and handleFileTransferComplete; month is 1-based.
     */
    int day;
    int month;
    int year;
    int hour;
    int minute;

    /**
     * Stores the activity and views used for all UI updates and prepares the outgoing datagram; no
     * connection opens until connect is called.
     */
    public InspectionCamera(Activity currentActivity, ImageView imgTarget, TextView imgText) {
        this.currentActivity = currentActivity;
        this.imgTarget = imgTarget;
        this.imgText = imgText;
        initialize();
    }


    /**
     * Resets the outgoing datagram fields. video_transport_suspended starts at 1 and stays there
     * until sendStartVideoTransfer clears it.
     */
    void initialize() {
        //setup the datagram that we send
        mDatagram.imager_connected = 0;
        mDatagram.front_side_camera = 0;
        mDatagram.firmware_update = 0;
        mDatagram.video_transport_suspended = 1;
        mDatagram.shutdown_request = 0;
        mDatagram.zoom = 0;
        mDatagram.pairing_mode = 0;
        mDatagram.bootloader_update = 0;
        mDatagram.update_section = 0;
        mDatagram.up_is_up = 0;
    }

    void clearDataReceived() {
        dataReceived = false;
    }

    /**
     * Reports whether the listening thread is alive rather than the socket state, so it is true
     * during a connect attempt as well as during a session.
     */
    public boolean isConnected() {
        return listeningThread.isAlive();
    }

    /**
     * Shows a blocking spinner and starts a watcher thread that polls dataReceived every 100 ms
     * for up to 50 rounds, about 5 s. If nothing arrives, the watcher sets stopListening so the
     * listener loop ends, then shows a failure dialog; otherwise it only closes the spinner.
     * dataReceived is cleared first, so a flag left from an earlier session cannot pass the check.
     */
    private void showConnectingSpinner() {
        clearDataReceived();
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Keeps the screen on during the session; disconnect clears this flag.
                currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                final ProgressDialog connectingSpinner = new ProgressDialog(currentActivity);
                connectingSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                connectingSpinner.setIndeterminate(true);
                connectingSpinner.setCancelable(false);
                connectingSpinner.setMessage(String.format(currentActivity.getString(R.string.connecting_to), ipAddress));
                connectingSpinner.setTitle(R.string.connect);
                connectingSpinner.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int max = 50;
                        while (max > 0 && !dataReceived) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                //ignore interrupted exception
                            }
                            max--;
                        }
                        Log.i(TAG, "Waiting ended counter = " + max);
                        Log.i(TAG, "Waiting data received = " + dataReceived);
                        // No message arrived within the wait; ending the listener here also closes
                        // the socket in its finally block.
                        if (!dataReceived) {
                            stopListening = true;
                            currentActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    connectingSpinner.dismiss();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                                    builder.setTitle(R.string.warning);
                                    builder.setMessage(String.format(currentActivity.getString(R.string.connection_failed), currentActivity.getString(R.string.device_name)));
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(currentActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Only a live view activity reopens its search dialog
                                            // after the failure.
                                            if (currentActivity instanceof LiveViewActivity)
                                                ((LiveViewActivity) currentActivity).showSearchDialog(null);
                                        }
                                    });
                                    showDialog(builder.create());
                                }
                            });
                        } else {
                            currentActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    connectingSpinner.dismiss();
                                }
                            });
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Shows a fixed timeout message whatever the exception; the callers only log the exception
     * itself.
     */
    private void showErrorMessage(Exception e) {
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setTitle(R.string.warning);
                builder.setCancelable(false);
                builder.setMessage("Timeout reading data from camera");
                builder.setPositiveButton(currentActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                showDialog(builder.create());
            }
        });
    }

    /**
     * Reads the saved address from the private UserInfo preferences; the result is empty when none
     * was saved.
     */
    public String getLastIpAddress() {
        SharedPreferences settings = currentActivity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        return settings.getString("ipaddress", "");
    }

    /**
     * Asks for an address, prefilled with the last one. An address that fails Toni.isValidIP
     * reopens the dialog with the enter_valid_ip message; a valid one is saved and passed to
     * connect.
     */
    public void connectWithDialog(String message, final Activity act) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(R.string.connect);
        builder.setMessage(message);
        builder.setCancelable(false);
        final EditText input = new EditText(act);
        builder.setView(input);
        input.setText(getLastIpAddress());
        builder.setPositiveButton(act.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String tmpIP = input.getText().toString();
                if (!Toni.isValidIP(tmpIP)) connectWithDialog(act.getString(R.string.enter_valid_ip), act);
                else {
                    ipAddress = tmpIP;
                    setLastIpAddress(ipAddress);
                    connect(ipAddress);
                }
            }
        });
        builder.setNegativeButton(act.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        showDialog(builder.create());
    }


    /**
     * commit writes synchronously, so the address is stored before connect runs.
     */
    public void setLastIpAddress(String ipAddress) {
        SharedPreferences settings = currentActivity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("ipaddress", ipAddress);
        editor.commit();
    }


    public void dismissAllDialogs() {
        if (aldlg != null) {
            aldlg.dismiss();
            aldlg = null;
        }
    }

    /**
     * Tracks only the latest dialog; any dialog shown earlier through this method is dismissed
     * first.
     */
    public void showDialog(AlertDialog aldlg) {
        dismissAllDialogs();
        this.aldlg = aldlg;
        aldlg.show();
    }

    /**
     * Returns the last disconnect time saved by setLastConnection. A missing or unparsable entry
     * falls back to a fixed moment far in the past, so the reconnect delay does not apply on a
     * first connect.
     */
    DateTime getLastConnection() {
        SharedPreferences settings = currentActivity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        try {
            return DateTime.parse(settings.getString("LastConnection2", ISODateTimeFormat.dateTime().print(new DateTime(2000, 1, 1, 0, 0))));
        } catch (Exception ex) {
            return new DateTime(2000, 1, 1, 0, 0);
        }
    }

    /**
     * Refuses to connect within CONNECTION_DELAY seconds of the last disconnect. For example, 5 s
     * after a disconnect it asks the user to wait 15 + 1 - 5 = 11 s, with Retry disabled while a
     * CountDownTimer updates the message each second; then Retry is enabled. Retry calls connect
     * again and Cancel finishes the activity. Returns false in that case and true once a listening
     * thread runs.
     */
    public boolean connect(final String ipa) {
        try {
            DateTime now = DateTime.now();
            Duration d = new Duration(now, getLastConnection());
            // Absolute value, so a saved time later than now still counts as recent.
            long s = Math.abs(d.getStandardSeconds());
            if (s < CONNECTION_DELAY) {
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                s = CONNECTION_DELAY + 1 - s;
                builder.setTitle(R.string.warning);
                builder.setCancelable(false);
                builder.setMessage(String.format(currentActivity.getString(R.string.wait_d_seconds_before_reconnect), s));
                final long millis = s * 1000;
                builder.setPositiveButton(currentActivity.getString(R.string.retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        connect(ipa);
                    }
                });
                builder.setNegativeButton(currentActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        currentActivity.finish();
                    }
                });
                final AlertDialog alert = builder.create();
                showDialog(alert);
                // getButton needs a shown dialog, so this comes after showDialog.
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                new CountDownTimer(millis, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Stops the timer once the dialog is gone, so no later tick touches a
                        // dismissed dialog.
                        if (alert.isShowing()) {
                            try {
                                alert.setMessage(String.format(currentActivity.getString(R.string.wait_d_seconds_before_reconnect), millisUntilFinished / 1000));
                            } catch (Exception ex) {
                                Log.i(TAG, "failed setting alertDialog countdown message, canceling timer now");
                                cancel();
                            }
                        } else cancel();
                    }

                    @Override
                    public void onFinish() {
                        if (alert.isShowing()) {
                            try {
                                alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                alert.setMessage(currentActivity.getString(R.string.connect));
                            } catch (Exception ex) {
                                Log.i(TAG, "failed setting alerdtDialog button to enabled, canceling timer now");
                                cancel();
                            }
                        } else cancel();
                    }
                }.start();
                return false;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        // Starts a new listener only when none is alive, so a second call during a session does
        // not start another.
        ipAddress = ipa;
        Log.i(TAG, "Starting listening thread");
        if (listeningThread == null || !listeningThread.isAlive()) {
            listeningThread = new Thread(new ListeningRunnable());
            listeningThread.start();
        }
        return true;
    }

    /**
     * Runs one whole session on its own thread. It connects, sends the opening request for the
     * current activity and loops over decodeStreamData until stopListening is set. Then it closes
     * the socket and finishes any open recording. An exception while decoding ends the loop and
     * shows the timeout message.
     */
    class ListeningRunnable implements Runnable {

        @Override
        public void run() {
            // Reset per session, so the first datagram reports the battery again and a stop left
            // from an earlier session does not end this one.
            lastBatteryStatus = -1;
            stopListening = false;
            Log.i(TAG, "Listening thread started");
            //TCP portal
            showConnectingSpinner();
            Log.i(TAG, "Trying to connect to: " + ipAddress + ":" + String.valueOf(39625));
            try {
                mSocket = new Socket();
                // A connect failure only logs and ends the thread; the spinner's watcher reports
                // it once no data has arrived.
                mSocket.connect(new InetSocketAddress(ipAddress, 39625), CONNECTION_TIMEOUT);
                mSocket.setSoTimeout(SOCKET_TIMEOUT);
                mWriteStream = mSocket.getOutputStream();
                mReadStream = mSocket.getInputStream();
            } catch (Exception ex) {
                Log.e(TAG, "Exception while connecting: ", ex);
                Log.i(TAG, "Listening thread stopped");
                return;
            }
            Log.i(TAG, "Successfully established TCP connection on: " + ipAddress + ":" + String.valueOf(39625));
            try {
                // Pauses 800 ms after connecting, before the first request is sent.
                Thread.sleep(800);
            } catch (InterruptedException ie) {
                throw new RuntimeException(ie);
            }
            try {
                // A live view asks for video by clearing the suspended flag, while a library
                // activity asks for the directory listing below; replies arrive through
                // decodeStreamData.
                if (currentActivity instanceof LiveViewActivity) {
                    sendStartVideoTransfer();
                }
            } catch (Exception e) {
                showErrorMessage(e);
                Log.e(TAG, "exception while sending sendStartVideoTransfer", e);
            }
            try {     //start file info transfer
                if (currentActivity instanceof LibraryActivity) {
                    // A null name selects WLAN_FS_INFO and a 20-byte request with num, pos and len
                    // all zero.
                    sendFileSystemInfoRequest(null, 0, 0, 0);          //request system info
                }
            } catch (Exception e) {
                showErrorMessage(e);
                Log.e(TAG, "exception while sending sendStartFileTransfer", e);
            }

            try {
                // Each pass handles one message. A short read at shutdown makes readHeader return
                // -1, which matches no case.
                while (stopListening == false) {
                    decodeStreamData();
                }
            } catch (Exception e) {
                showErrorMessage(e);
                Log.e(TAG, "exception while decoding stream data", e);
            } finally {
                // The socket is closed on every exit path, and mSocket is cleared so the next
                // session starts from a fresh socket.
                try {
                    if (mSocket != null) {
                        mSocket.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Exception while closing socket: ", e);
                }
                mSocket = null;
            }

            // Closes an AVI left open when the session ended mid-recording, and releases anyone
            // waiting in endRecording.
            finishVideoRecording();
            Log.i(TAG, "Listening thread stopped");
        }
    }

    /**
     * Ends the session from the caller's thread: sets stopListening, asks the camera to suspend
     * video and waits up to SOCKET_TIMEOUT ms for the listener. It then saves the disconnect time
     * that connect uses for its reconnect delay. With no session running it only clears dialogs
     * and the keep-screen-on flag. Always returns true.
     */
    public boolean disconnect() {
        dismissAllDialogs();
        if (isConnected()) {
            Log.i(TAG, "Sending stop video transfer!");
            stopListening = true;
            try {
                sendStopVideoTransfer();
            } catch (Exception e) {
                Log.e(TAG, "exception while sending stopVideoTransfer");
            }
            try {
                // join may return after SOCKET_TIMEOUT ms with the thread still alive; the code
                // continues either way.
                listeningThread.join(SOCKET_TIMEOUT);
            } catch (Exception e1) {
                e1.printStackTrace();
                Log.e(TAG, "TIMEOUT waiting for listening thread to end!");
                throw new RuntimeException(e1);
            }
            Log.i(TAG, "mainthread joined with listening thread!");
            setLastConnection(DateTime.now());
            setLastIpAddress(ipAddress);
            // Blanks the preview and resets the shown battery level to -1.
            if (currentActivity instanceof LiveViewActivity) {
                currentActivity.runOnUiThread(new Runnable() {              //must be called in UI Thread
                    public void run() {
                        imgTarget.setImageResource(android.R.color.transparent);
                    }
                });
                ((LiveViewActivity) currentActivity).updateBatteryStatus(-1);
            }
        }
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });

        return true;
    }

    private void setLastConnection(DateTime now) {
        SharedPreferences settings = currentActivity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("LastConnection2", ISODateTimeFormat.dateTime().print(now));
        editor.commit();
    }

    //helperfunction to read exactly buflen bytes from the stream into buffer
    //Parameters:  buflen number of bytes to receive
    //return value:  int number of bytes received
    int readStream(int buflen) {
        // Retries each read when the socket times out. Each timeout costs SOCKET_TIMEOUT ms and
        // the tenth in a row throws, so a stall of about 10 s aborts the session; any successful
        // read resets the count. End of stream sets stopListening and the partial count is
        // returned, as it is when stopListening is set elsewhere.
        int bytesRead = 0;
        int bytes = 0;                    //number of bytes got from stream
        int trialsRemaining = SOCKET_TIMEOUT_NUM_TRYS_BEFORE_EXCEPTION;   //give up if no data for so many times

        if (mReadStream != null) {       //only if open
            while ((bytesRead < buflen) && (stopListening == false)) {
                while ((trialsRemaining > 0) && (stopListening == false)) {
                    try {       //read raw bytes
                        bytes = mReadStream.read(buffer, bytesRead, buflen - bytesRead);
                        if (bytes < 0) {                //end of stream: the camera closed the connection
                            bytes = 0;
                            stopListening = true;
                        }
                        trialsRemaining = 0;           //exit retry loop
                    } catch (SocketTimeoutException ste) {
                        if (trialsRemaining <= 1) {
                            Log.e(TAG, "socket read TimeoutException: ", ste);
                            throw new RuntimeException(ste);
                        }
                        trialsRemaining = trialsRemaining - 1;
                    } catch (IOException e) {
                        Log.e(TAG, "socket read IOException: ", e);
                        throw new RuntimeException(e);
                    }
                }
                trialsRemaining = SOCKET_TIMEOUT_NUM_TRYS_BEFORE_EXCEPTION;       //give it some more trys for regaining lost binary synchronicity
                bytesRead = bytesRead + bytes;          //update number of bytes received
            }
        }
        return bytesRead;
    }

    /**
     * Discards only the bytes already buffered on the socket, without waiting. It runs after
     * directory and file replies to drop trailing bytes before the next header is read.
     */
    void skipStream() {
        if (mReadStream != null) {
            try {
                long bytes = mReadStream.available();
                if (bytes > 0) mReadStream.skip(bytes);
                Log.d(TAG, String.format("skipped %d", bytes));
            } catch (IOException e) {
                Log.e(TAG, "Exception skipping stream data: ", e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Starts the file at mCurrentPosInRemoteDir: resets the write position, records the file's
     * length and name, and requests the first chunk of up to 1000 bytes from offset 0. The reply
     * arrives as WLAN_MT_FS_FILE_DATA and receiveFile handles it on the listening thread.
     */
    void startFileTransfer() {
        file_info_struct fis = mRemoteDir.get(mCurrentPosInRemoteDir);
        mCurrentFileWritePos = 0;
        mCurrentFileLength = fis.len;
        mCurrentFileName = fis.fName;
        mFileNameForWriting = fis.fName;
        sendFileSystemInfoRequest(fis.fName, mCurrentPosInRemoteDir + 1, mCurrentFileWritePos, RO2K_RECEIVER_BUFFER_CHUNK_SIZE);
    }

    String getRemoteFileName(int index) {
        return mRemoteDir.get(index).fName;
    }

    /**
     * Advances to the next file and starts it. Past the last file, it marks the directory done,
     * closes the progress dialog, refreshes the library list and disconnects. It is called once
     * from startDirectoryTransfer's thread, then from receiveFile after each completed file. With
     * 3 files, calls move the position to 0, 1 and 2, and the fourth call reaches 3 and finishes.
     */
    void continueDirectoryTransfer() {
        mCurrentPosInRemoteDir++;                       //increment remote dir loop counter
        if (mCurrentPosInRemoteDir < mRemoteDirSize) {  //if there is another file
            mCurrentFileName = mRemoteDir.get(mCurrentPosInRemoteDir).fName;
            startFileTransfer();                         //go for that
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // The index is 0-based, so the second of three files shows as "1/3 " followed
                    // by its name.
                    progress.setMessage(String.format("%d/%d ", mCurrentPosInRemoteDir, mRemoteDirSize) + mCurrentFileName);
                }
            });
        }
        if (mCurrentPosInRemoteDir >= mRemoteDirSize) {                         //we have reached end of remote directory
            mDirectoryTransferCompleted = true;
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    progress.dismiss();
                    progress = null;
                    if (currentActivity instanceof LibraryActivity)
                        ((LibraryActivity) currentActivity).initListView();
                }
            });
            // Ends the session once every selected file has arrived.
            disconnect();
        }
    }


    /**
     * Runs when the user accepts the download dialog. It replaces mRemoteDir with only the marked
     * files, each preceded by its matched audio clip. A .WAV therefore always completes just
     * before the image it belongs to, and handleFileTransferComplete can attach it. It then totals
     * the sizes for progress, opens the progress dialog and starts the first file on a new thread.
     */
    void startDirectoryTransfer() {
        mBytesTransferred = 0;   //count bytes
        mBytesToTransfer = 0;

        ArrayList<file_info_struct> remdir = new ArrayList<file_info_struct>();
        for (int i = 0; i < mRemoteDirSize; i++) {
            if (mRemoteDirTransferInfo[i] == true) {		//user wants to transfer this file
                if (mAudioFileIndexForJPEGFile[i] != -1)                                  //is there an audio file for this file?
                    remdir.add(mRemoteDir.get(mAudioFileIndexForJPEGFile[i]));             //add it to remote dir for first transfer
                remdir.add(mRemoteDir.get(i));								        //user wants to transfer this file

            }
        }

        // From here on mRemoteDirSize and every position index refer to the reduced list, not the
        // original listing.
        mRemoteDirSize = remdir.size();
        mRemoteDir = remdir;

        for (int i = 0; i < mRemoteDirSize; i++) {
            mBytesToTransfer = mBytesToTransfer + mRemoteDir.get(i).len;
        }                        //add number of bytes in file

        mDirectoryTransferCompleted = false;
        mCurrentPosInRemoteDir = -1;                            //continueDirectoryTransfer increments to the first index

        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                progress = new ProgressDialog(currentActivity);
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.setMax(1000);
                progress.setCancelable(false);
                progress.setTitle(R.string.transfer_downloading);
                progress.show();
            }
        });

        // A separate thread sends the first request, because this method runs on the UI thread
        // from the dialog button.
        new Thread() {
            public void run() {
                continueDirectoryTransfer();
            }
        }.start();
    }

    /**
     * Reads the 8 bytes that follow a file-system header: bytes 0-3 hold requestId and bytes 4-7 a
     * count, both little-endian. The count is the payload length for a file chunk and the number
     * of entries for a directory reply, so it is copied into both fields. Bytes 4-7 of E8 03 00 00
     * give 1000.
     */
    file_info_hdr_struct read_file_info_hdr_struct()    //read hdr from wlan itself and decypher
    {
        file_info_hdr_struct t = new file_info_hdr_struct();
        this.readStream(8);                                   //read the filesys_info_hdr_struct from stream
        {
            t.nBytesTransferred = ubyte(buffer[7]) << 24 | ubyte(buffer[6]) << 16 | ubyte(buffer[5]) << 8 | ubyte(buffer[4]);
            t.nFile = t.nBytesTransferred;
            t.requestId = ubyte(buffer[3]) << 24 | ubyte(buffer[2]) << 16 | ubyte(buffer[1]) << 8 | ubyte(buffer[0]);
        }
        return t;
    }

    /**
     * Reads one 28-byte directory entry, with multi-byte fields little-endian. Bytes 0-1 hold the
     * date stamp, 2-3 the time stamp, 4-7 the length, 8-23 a name ending at the first zero byte
     * and 24-27 the audio flag. A name filling all 16 bytes has no terminator and keeps all 16
     * characters.
     */
    file_info_struct read_file_info_struct()
    {
        file_info_struct t = new file_info_struct();
        this.readStream(28);
        t.audioClipExists= ubyte(buffer[27]) << 24 | ubyte(buffer[26]) << 16 | ubyte(buffer[25]) << 8 | ubyte(buffer[24]);
        t.len= ubyte(buffer[7]) << 24 | ubyte(buffer[6]) << 16 | ubyte(buffer[5]) << 8 | ubyte(buffer[4]);
        t.timeStamp= ubyte(buffer[3]) << 8 | ubyte(buffer[2]);
        t.dateStamp=ubyte(buffer[1]) << 8 | ubyte(buffer[0]);
        for (int i = 8; i < 24; i++)
            if (buffer[i] != 0)                                //check for 0 termination
                t.fName+= (char)buffer[i];
            else break;
        return t;
    }


    /**
     * Handles one WLAN_MT_FS_FILE_DATA reply: reads the 8-byte header and the chunk, then appends
     * the chunk to the local file. It then either finishes the file and moves on, or requests the
     * next chunk. For a 2500-byte file the requests cover offsets 0 and 1000 with 1000 bytes each,
     * then 500 bytes at 2000; at write position 2500 the file is closed and the next one starts.
     */
    void receiveFile()
    {
        setDataReceived();
        file_info_hdr_struct fis = read_file_info_hdr_struct();
        int bytesRead = readStream(fis.nBytesTransferred);           //read the actual data
        System.arraycopy(buffer, 0, mImageBuffer, 0, fis.nBytesTransferred);
        mCurrentFileWritePos = mCurrentFileWritePos + bytesRead;       //update current write position within current file
        mBytesTransferred = mBytesTransferred + bytesRead;

        // Drops any extra bytes left after the chunk so they are not taken for the next header.
        skipStream();

        mImageBufferSize = bytesRead;
        mImageBufferIsNew = true;
        mImageBufferPutToFile = true;

        if (mCurrentFileWritePos >= mCurrentFileLength)          //write pos has reached file length; file is complete
        {
            // Order matters: the last chunk is written before the file is closed. The file is also
            // closed and catalogued before continueDirectoryTransfer moves mCurrentPosInRemoteDir
            // on, because handleFileTransferComplete reads the current entry's date.
            mFileTransferCompleted = true;
            handleReceivedData();           /*write to file*/
            handleFileTransferComplete();
            continueDirectoryTransfer();                    //check is we have more files to transfer
        } else          //file not complete yet
        {
            int CHUNK_LENGTH = RO2K_RECEIVER_BUFFER_CHUNK_SIZE;
            int delta = mCurrentFileLength - mCurrentFileWritePos;
            if (delta <= RO2K_RECEIVER_BUFFER_CHUNK_SIZE) CHUNK_LENGTH = delta;     //we have less than full chunk size remaining
            handleReceivedData();
            sendFileSystemInfoRequest(mCurrentFileName, mCurrentPosInRemoteDir, mCurrentFileWritePos, CHUNK_LENGTH);             //request next block of max CHUNK_LENGTH bytes from the file, at position mCurrentFileWritePos
        }
    }

    /**
     * Appends mImageBuffer to the local file, opening it on the first chunk under a unique name.
     * The extension is the last three characters of the remote name, so CLIP01.AVI gives AVI, and
     * a name of four characters or fewer gives dat. Progress is shown in permille, so 2,500 of
     * 10,000 bytes gives 250; the long cast keeps the product from overflowing int past about
     * 2,147,483 transferred bytes.
     */
    void handleReceivedData() {
        if (writeFile == null) {
            String ext = "dat";
            if (mCurrentFileName.length() > 4) ext = mCurrentFileName.substring(mCurrentFileName.length() - 3);
            writeFileName = Toni.getUniqueFileName(ext);
            try {
                writeFile = currentActivity.openFileOutput(writeFileName, Context.MODE_PRIVATE);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Exception opening file for writing: ", e);
            }
        }
        try {
            writeFile.write(mImageBuffer, 0, mImageBufferSize);
        } catch (IOException e) {
            Log.e(TAG, "Exception writing to file: ", e);
            e.printStackTrace();
        }
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                int actual = (int) ((long) mBytesTransferred * 1000 / mBytesToTransfer);
                progress.setProgress(actual);
            }
        });
        Log.d(TAG, "received: " + mImageBufferSize);
    }

    /**
     * Closes the finished file, and does nothing if no file is open. A .WAV only records its local
     * name in lastAudioFile. Any other file gets a library entry with its remote name, the capture
     * time from its directory entry, a PNG thumbnail for images and any audio clip that arrived
     * just before it.
     */
    void handleFileTransferComplete() {
        if (writeFile != null) {
            try {
                writeFile.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception closing file: ", e);
            }
            writeFile = null;
            if (!mCurrentFileName.toUpperCase().contains(".WAV")) {
                ro2kimageinfo ii = new ro2kimageinfo();
                ii.name = mCurrentFileName;
                ii.external = true;
                ii.fileURL = writeFileName;
                computeCurrentFileInfo();
                Calendar cal = Calendar.getInstance();
                // Calendar months are 0-based, so month 3 from the stamp is set as 2.
                cal.set(year, month - 1, day, hour, minute);
                ii.creationDate = new Date();
                ii.creationDate.setTime(cal.getTimeInMillis());

                if (!ii.isAVI()) {
                    // Thumbnails are made only for non-AVI files, by decoding the saved file and
                    // scaling it to Toni's thumbnail size.
                    Bitmap b = BitmapFactory.decodeFile(currentActivity.getFilesDir() + "/" + writeFileName);
                    b = Bitmap.createScaledBitmap(b, Toni.ThumbWidth, Toni.ThumbHeight, false);
                    try {
                        String fn = Toni.getUniqueFileName("png");
                        FileOutputStream out = currentActivity.openFileOutput(fn, Context.MODE_PRIVATE);
                        b.compress(Bitmap.CompressFormat.PNG, 80, out);
                        out.close();
                        ii.thumbnailURL = fn;
                    } catch (Exception e) {
                        Log.e(TAG, "Error saving thumbnail file: ", e);
                    }
                }
                if (lastAudioFile != null) {
                    ii.hasAudio = true;
                    ii.audioURL = lastAudioFile;
                    Log.i(TAG, String.format("Attached %s to %s", lastAudioFile, writeFileName));
                    lastAudioFile = null;
                }
                Toni.saveII(currentActivity, ii);
            } else lastAudioFile = writeFileName;
        }
    }

    /**
     * Decodes the entry's packed stamps into the shared day, month, year, hour and minute fields.
     * The date uses bits 0-4 for day, bits 5-8 for month and the rest for years after 1980. The
     * time drops bits 0-4, then takes 6 bits of minute and the rest as hour: 31328 >> 5 is 979,
     * 979 & 63 gives minute 19 and 979 >> 6 gives hour 15.
     */
    void computeInfoForFile(int ind) {
        file_info_struct fis = mRemoteDir.get(ind);
        int theDate = fis.dateStamp;
        day = theDate & 0b11111;
        theDate = theDate >> 5;
        month = theDate & 0b1111;
        theDate = theDate >> 4;
        year = theDate + 1980;

        int theTime = fis.timeStamp;
        theTime = theTime >> 5;
        minute = theTime & 0b111111;
        hour = theTime >> 6;

        hasAudio = (fis.audioClipExists != 0);
    }

    void computeCurrentFileInfo() {
        computeInfoForFile(mCurrentPosInRemoteDir);
    }

    void receiveRemoteDirectory()       //called from continuously listening thread when WLAN_MT_FS_INFO_HDR arrives
    {

        // The header count gives the number of 28-byte entries that follow, and each is read in
        // order. Marks are reset, leftover bytes are skipped, and the listing is evaluated and
        // shown to the user. A count of zero leaves an empty listing and leads to the no-new-files
        // dialog.
        setDataReceived();
        file_info_hdr_struct fis = read_file_info_hdr_struct();
        int NumberOfFiles = fis.nFile;
        mRemoteDir.clear();
        mRemoteDirTransferInfo = new boolean[NumberOfFiles];
        mAudioFileIndexForJPEGFile = new int[NumberOfFiles];
        for (int i = 0; i < NumberOfFiles; i++)
            mRemoteDirTransferInfo[i] = false;
        if (NumberOfFiles > 0)
        {
            for (int i = 0; i < NumberOfFiles; i++)
            {
                file_info_struct t = read_file_info_struct();
                mRemoteDir.add(t);
            }
        }
        mRemoteDirSize = NumberOfFiles;       //number of files in directory NOW
        mRemoteDirReceived = true;
        skipStream();

        evaluateRemoteDirData();
    }

    void evaluateRemoteDirData() {
        //mark every remote JPG/AVI file that is not yet in the local library (same name and capture date)
        //for transfer, together with its matching audio clip
        int newFiles = 0;
        ArrayList<ro2kimageinfo> iis = Toni.getIIs(currentActivity);
        for (int i = 0; i < mRemoteDirSize; i++)
        {
            mRemoteDirTransferInfo[i] = false;                            //initialize dir array (don't transfer this file)
            mAudioFileIndexForJPEGFile[i] = -1;                           //no audiofile index for this file yet
            computeInfoForFile(i);          //sets hasAudio, day, month etc
            String curFileName = mRemoteDir.get(i).fName.toUpperCase();
            boolean found = false;
            // A remote entry counts as already present when a library entry has the same
            // upper-cased name and the same capture year, month, day, hour and minute; seconds are
            // not compared.
            for (ro2kimageinfo ii : iis)
                if (ii.name.equals(curFileName)) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(ii.creationDate);
                    int y = cal.get(Calendar.YEAR);
                    int mo = cal.get(Calendar.MONTH) + 1;
                    int d = cal.get(Calendar.DAY_OF_MONTH);
                    int h = cal.get(Calendar.HOUR_OF_DAY);
                    int mi = cal.get(Calendar.MINUTE);
                    if (y == year && mo == month && d == day && h == hour && mi == minute) {
                        found = true;
                        break;
                    }
                }
            // Only .JPG and .AVI names are offered, and .WAV files are reached only through the
            // image they belong to. The base name drops the last four characters, so IMG001.JPG
            // gives IMG001, and any .WAV whose name contains it is linked to that image. newFiles
            // counts linked clips as well as images, so the number shown to the user includes
            // audio files.
            if (!found) //this file is not in our library yet
                if (curFileName.contains(".JPG") || curFileName.contains(".AVI"))
                {
                    String theBaseName = curFileName.substring(0, curFileName.length() - 4);
                    //find the audio clips belonging to this file
                    mRemoteDirTransferInfo[i] = true;            //we may transfer this original file, if the user wants it....
                    for (int j = 0; j < mRemoteDir.size(); j++) {
                        file_info_struct fis = mRemoteDir.get(j);
                        if (fis.fName.toUpperCase().contains(".WAV"))
                            if (fis.fName.toUpperCase().contains(theBaseName)) {
                                mAudioFileIndexForJPEGFile[i] = j;                         //array slot corresponding to the file: an audio file that may or may not be transferred, depending on the user's choice
                                newFiles++;
                            }
                    }

                    newFiles++;
                }
        }
        presentUserRemoteDirResult(newFiles);
    }

    /**
     * Posts a dialog to the UI thread. With new files it offers a download, which calls
     * startDirectoryTransfer, or a cancel, which disconnects; with none, OK disconnects. The
     * session stays open while the dialog waits.
     */
    void presentUserRemoteDirResult(final int newFiles) {

        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setTitle(R.string.transfer_header);
                builder.setCancelable(false);
                if (newFiles > 0) {
                    builder.setMessage(String.format(currentActivity.getString(R.string.transfer_foundxnew), newFiles));
                    builder.setPositiveButton(currentActivity.getString(R.string.transfer_download), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startDirectoryTransfer();
                        }
                    });
                    builder.setNegativeButton(currentActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            disconnect();
                        }
                    });
                } else {
                    builder.setMessage(currentActivity.getString(R.string.transfer_nonew));
                    builder.setPositiveButton(currentActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            disconnect();
                        }
                    });
                }
                showDialog(builder.create());
            }
        });
    }

    /**
     * Reads one 20-byte header and dispatches on its type. Datagram and pellet handlers decode
     * fields from the header still in buffer, so they must run before any other read. A bad start
     * token gives 0 and a short read gives -1, and neither reaches a handler. Always returns true.
     */
    boolean decodeStreamData() {
        int wlanMessageType = readHeader();
        switch (wlanMessageType) {
            case WLAN_MT_IMAGE_PELLET:
                receiveVideoFrame();
                break;
            case WLAN_MT_DATAGRAM:
                decodeDatagram();
                checkBatteryStatus();
                checkActionButton();
                break;
            case WLAN_MT_FIRMWARE_UPDATE:
                // Firmware update messages are accepted, but nothing beyond their header is read.
                break;
            case WLAN_MT_FS_FILE_DATA:
                receiveFile();
                break;
            case WLAN_MT_FS_INFO_HDR:
                receiveRemoteDirectory();
                break;
            case WLAN_MT_NONE:
                break;
        }

        return true;
    }

    /**
     * Fires on every datagram whose capture_button byte is nonzero, not only on a change, and only
     * in live view.
     */
    private void checkActionButton() {
        if (mDatagram.capture_button != 0 && currentActivity instanceof LiveViewActivity)
        {
            ((LiveViewActivity)currentActivity).triggerAction();
        }
    }

    /**
     * Forwards the battery value to a live view only when it changes, so repeated datagrams with
     * the same value cause no UI updates.
     */
    private void checkBatteryStatus() {
        if (mDatagram.battery_status != lastBatteryStatus) {
            lastBatteryStatus = mDatagram.battery_status;
            if (currentActivity instanceof LiveViewActivity)
                ((LiveViewActivity) currentActivity).updateBatteryStatus(lastBatteryStatus);
        }
    }

    /**
     * Only sets a flag; the next complete video frame is the one saved.
     */
    public void takeImage()
    {
        captureImage = true;
    }

    /**
     * Toggles recording; the listening thread opens or closes the AVI when the next frame arrives.
     */
    public void takeVideo()
    {
        if (!captureVideo)    //Video on
            captureVideo = true;
        else    //Video off

            captureVideo = false;
    }

    /**
     * Stops recording and blocks the calling thread, polling every 100 ms, until
     * finishVideoRecording has run on the listener for the next frame or the listener has ended.
     * Returns at once when not recording.
     */
    public void endRecording()
    {
        if (captureVideo==true)
        {
            captureVideo = false;
            waitForCapturingEnd = true;
            while (waitForCapturingEnd == true && isConnected())     //no frame comes once the listening thread has ended
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Assembles one frame from its pellets. The first pellet's header is already in buffer from
     * decodeStreamData, and each later pellet needs a fresh header. Each pellet's data is appended
     * to mImageBuffer, then 4 trailing bytes are read and dropped. A bad start token, a different
     * pellet count or a short read abandons the frame with null. A full frame is shown, saved as a
     * photo when requested and fed to the recorder. Always returns null.
     */
    byte[] receiveVideoFrame() {
        setDataReceived();
        JPellet pellet = new JPellet();
        decodeJpellet(pellet);
        mImageBufferSize = 0;
        int totalJPellets = pellet.num_frame_pellets;

        int receivedFrameDataLength = 0;
        for (int nJPelletsReceived = 0; nJPelletsReceived < pellet.num_frame_pellets; nJPelletsReceived++) {
            if (nJPelletsReceived > 0) {
                if (readHeader() == 0) return null;

                decodeJpellet(pellet);
            }

            if (totalJPellets != pellet.num_frame_pellets) {
                Log.i(TAG, "Received bad jpellet, waiting for new Datagram");
                return null;
            }

            int readNBytes = pellet.pellet_data_len;
            if (readStream(readNBytes) != readNBytes)
                return null;

            System.arraycopy(buffer, 0, mImageBuffer, receivedFrameDataLength, readNBytes);
            receivedFrameDataLength += pellet.pellet_data_len;

            if (readStream(4) != 4)
                return null;
        }

        // The frame size comes from the last pellet header, not from the summed pellet lengths.
        mImageBufferSize = pellet.frame_data_len;

        mImageBufferIsNew = true;
        mImageBufferPutToFile = false;

        // These stay 1×1 unless the frame is decoded, and they become the AVI stream size if
        // recording starts on this frame.
        int w = 1, h = 1;

        //only decode and display the frame when there is a target view
        try {
            if (imgTarget != null) {
                final Bitmap bm = BitmapFactory.decodeByteArray(mImageBuffer, 0, mImageBufferSize);
                w = bm.getWidth();
                h = bm.getHeight();
                lastBitmap = bm;

                currentActivity.runOnUiThread(new Runnable() {              //must be called in UI Thread
                    public void run() {
                        imgTarget.setImageBitmap(bm);
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while displaying image: ", e);
        }

        // The photo takes the live view's last location and saved commentary; other activities
        // save it without a location.
        if (captureImage) {
            String comment = "";
            Location lastLocation;
            if (currentActivity instanceof LiveViewActivity) {
                LiveViewActivity lva = (LiveViewActivity) currentActivity;
                lastLocation = lva.getLastLocation();
                SharedPreferences settings = lva.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                comment = settings.getString("commentary", "");
            } else {
                lastLocation = null;
            }
            Toni.saveCurrentImage(currentActivity, mImageBuffer, mImageBufferSize, lastLocation, comment);
            captureImage = false;
        }
        if (captureVideo) {
            if (aviWriter==null) {  //if not already recording, create a new AVI stream and start recording
                videoThumb = lastBitmap;
                videoName = Toni.getUniqueFileName("avi");
                videoDest = currentActivity.getFilesDir() + "/" + videoName;
                aviWriter = new AviWriter(videoDest);
                // Each frame is written as received, as MJPG, so pacing relies on this rate rather
                // than on the camera's timing.
                aviWriter.framesPerSecond = FPS_VIDEO_CAPTURE_RATE;
                stream = aviWriter.AddVideoStream();
                stream.Width = w;
                stream.Height = h;
                stream.StreamCodec = BinaryWriter.FourCC("MJPG");
                stream.BitsPerPixel = 32;
                Toni.PlaySound(currentActivity, R.raw.beepbeep);
                currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        imgText.setText("00:00");
                        imgText.setVisibility(View.VISIBLE);
                        if (currentActivity instanceof LiveViewActivity)
                            ((LiveViewActivity) currentActivity).disableMenuWhileRecording(true);
                    }
                });

                captureStart = new Date();
                framecounter = 0;
            }
            if (aviWriter!=null) {//if already recording, append the new frame to the AVI stream
                // Keeps the written frame count near elapsed time × 17 fps, writing one copy when
                // within 2 frames of that target. Otherwise copies are written from framecounter
                // up to the target. After 2000 ms the target is 34, so at count 30 five copies
                // bring the count to 35, while at count 40 none is written and the frame is
                // dropped.
                long milliseconds = new Date().getTime() - captureStart.getTime();
                long desiredFramecount = milliseconds * FPS_VIDEO_CAPTURE_RATE / 1000;
                long framediff = desiredFramecount - framecounter;
                if (Math.abs(framediff) <= 2) {
                    stream.WriteFrame(true, mImageBuffer, 0, mImageBufferSize);
                    framecounter++;
                } else {
                    for (long i = framecounter; i<=desiredFramecount; i++) {
                        stream.WriteFrame(true, mImageBuffer, 0, mImageBufferSize);
                        framecounter++;
                    }
                    if (framediff > 0)
                        Log.i(TAG, "filling frames: " + framediff);
                    else
                        Log.i(TAG, "skipping frames: " + framediff);
                }
                currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Shows whole seconds as mm:ss, so 75 s reads 01:15.
                        long milliseconds = new Date().getTime() - captureStart.getTime();
                        milliseconds = milliseconds / 1000;
                        imgText.setText(String.format("%02d:%02d", milliseconds/60, milliseconds%60));
                    }
                });
            }
        } else {
            // Called for every frame while not recording, but it acts only when an AVI is open;
            // this is where a stop from takeVideo or endRecording takes effect.
            finishVideoRecording();
        }

        return null;
    }

    /**
     * Closes the AVI and stores a library entry with a generated name, the current time, the saved
     * commentary and a thumbnail made from videoThumb with a play overlay, then restores the UI.
     * Runs on the listening thread, which it holds for an extra 500 ms. Clears waitForCapturingEnd
     * on every call, so endRecording can return even when nothing was recorded.
     */
    private void finishVideoRecording() {
        //it's not absolutely deterministic as we could have a created AviWriter which has no frame because
        //the Capturing was set to on and the off by the user shortly after it
        if (aviWriter != null)
        {
            aviWriter.Close();
            ro2kimageinfo ii = new ro2kimageinfo();
            ii.userDescription = currentActivity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("commentary", "");
            ii.name = Toni.getNewName(currentActivity, currentActivity.getString(R.string.photo_file_prefix), "avi");
            ii.creationDate = new Date();
            ii.fileURL = videoName;
            videoThumb = Bitmap.createScaledBitmap(videoThumb, Toni.ThumbWidth, Toni.ThumbHeight, false);
            videoThumb = Toni.OverlayBmps(videoThumb, BitmapFactory.decodeResource(currentActivity.getResources(), R.drawable.play_over_video));
            Toni.genThumbnail(currentActivity, ii, videoThumb);
            Toni.saveII(currentActivity, ii);
            Toni.PlaySound(currentActivity, R.raw.beepbeep);
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    imgText.setVisibility(View.INVISIBLE);
                    if (currentActivity instanceof LiveViewActivity)
                        ((LiveViewActivity) currentActivity).disableMenuWhileRecording(false);
                }
            });
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            aviWriter = null;
            captureVideo = false;
        }
        waitForCapturingEnd = false;
    }

    //Thread-helper functions - decode incoming data stream
    //make sure readBuffer is filled with next header information
    //Returns: WLAN_MT_NONE, WLAN_MT_IMAGE_PELLET etc., -1 if the header could not be read completely

    int readHeader() {
        // Reads a full 20-byte header into buffer and returns the type byte, signed, when all four
        // start tokens match. The bytes after the type stay in buffer for decodeDatagram or
        // decodeJpellet. A mismatch returns 0, and the next call reads the following 20 bytes as a
        // header.
        byte[] header = new byte[5];
        int bytes = readStream(20);
        if (bytes != 20) return -1;
        header[0] = buffer[0];
        header[1] = buffer[1];
        header[2] = buffer[2];
        header[3] = buffer[3];
        header[4] = buffer[4];

        if (header[0] != WLAN_PROTOCOL_START_TOKEN_1) {
            return 0;
        }
        if (header[1] != WLAN_PROTOCOL_START_TOKEN_2) {
            return 0;
        }
        if (header[2] != WLAN_PROTOCOL_START_TOKEN_3)
            return 0;
        if (header[3] != WLAN_PROTOCOL_START_TOKEN_4)
            return 0;
        return buffer[4];
    }

    /**
     * Logs only on the first change; showConnectingSpinner clears the flag again at the next
     * connect.
     */
    void setDataReceived() {
        if (dataReceived == false)
            Log.i(TAG, "Datereceived set");

        dataReceived = true;
    }

    /**
     * Copies header bytes 5-19 into mDatagram in the same order sendDatagram writes them, so
     * received and outgoing datagrams share one layout.
     */
    void decodeDatagram()
    {
        setDataReceived();
        //fill datagram slots
        mDatagram.front_side_camera = buffer[5];
        mDatagram.firmware_update = buffer[6];
        mDatagram.video_transport_suspended = buffer[7];
        mDatagram.shutdown_request = buffer[8];
        mDatagram.zoom = buffer[9];
        mDatagram.pairing_mode = buffer[10];
        mDatagram.bootloader_update = buffer[11];
        mDatagram.update_section = buffer[12];
        mDatagram.up_is_up = buffer[13];
        mDatagram.channel_num = buffer[14];
        mDatagram.battery_status = buffer[15];
        mDatagram.capture_button = buffer[16];
        mDatagram.led_status = buffer[17];
        mDatagram.imager_connected = buffer[18];
        mDatagram.tx_app_fw_update_success = buffer[19];
    }

    /**
     * Pellet fields are little-endian in header bytes 6-19: frame number, pellet number and pellet
     * count as 16 bits each, then pellet and frame lengths as 32 bits. Bytes 10-11 of 03 00 give
     * three pellets.
     */
    void decodeJpellet(JPellet jp) {
        jp.frame_num = ubyte(buffer[7]) << 8 | ubyte(buffer[6]);                 //frame number
        jp.pellet_num = ubyte(buffer[9]) << 8 | ubyte(buffer[8]);                //pellet number
        jp.num_frame_pellets = ubyte(buffer[11]) << 8 | ubyte(buffer[10]);       //number of pellets in this frame

        //little endian 4 byte lengths
        jp.pellet_data_len = ubyte(buffer[15]) << 24 | ubyte(buffer[14]) << 16 | ubyte(buffer[13]) << 8 | ubyte(buffer[12]);
        jp.frame_data_len = ubyte(buffer[19]) << 24 | ubyte(buffer[18]) << 16 | ubyte(buffer[17]) << 8 | ubyte(buffer[16]);
    }

    /**
     * Builds a file-system request: bytes 0-3 are the start tokens, 4 the request type, 5 INFO or
     * FILE, and 6-7 zero. num, pos and len follow as 4-byte little-endian values at offsets 8, 12
     * and 16, so pos 2000 is sent as D0 07 00 00. A file request appends the name at offset 20.
     * Write errors are only printed, and the caller sees no failure.
     */
    void sendFileSystemInfoRequest(String nameMaybe, int num, int pos, int len) {

        // Returns silently before the socket is open.
        if (mWriteStream == null) return;

        int sendLen = 20;
        if (nameMaybe != null) {
            sendLen = 276;
        }

        byte theBufferToSend[] = new byte[sendLen];                //the complete buffer

        theBufferToSend[0] = WLAN_PROTOCOL_START_TOKEN_1;
        theBufferToSend[1] = WLAN_PROTOCOL_START_TOKEN_2;
        theBufferToSend[2] = WLAN_PROTOCOL_START_TOKEN_3;
        theBufferToSend[3] = WLAN_PROTOCOL_START_TOKEN_4;
        theBufferToSend[4] = WLAN_MT_FS_INFO_REQUEST;
        theBufferToSend[5] = (byte) (nameMaybe != null ? WLAN_FS_FILE : WLAN_FS_INFO);           //WLAN_FS_INFO if whole file info (remote dir list) is desired, else a file-specific request

	    theBufferToSend[6] = 0;
        theBufferToSend[7] = 0;
        //communicate desired numerical parameter via the datagram's field 'num' (4 byte)
        theBufferToSend[8] = (byte) (num%256);
        theBufferToSend[9] = (byte) ((num>>8)%256);
        theBufferToSend[10] = (byte) ((num>>16)%256);
        theBufferToSend[11] = (byte) ((num>>24)%256);
        //communicate desired starting read position within file via the datagram's field 'pos' (4 byte)
        theBufferToSend[12] = (byte) (pos%256);
        theBufferToSend[13] = (byte) ((pos>>8)%256);
        theBufferToSend[14] = (byte) ((pos>>16)%256);
        theBufferToSend[15] = (byte) ((pos>>24)%256);
        //communicate desired file length (chunk length) via the datagram's field 'len'
        theBufferToSend[16] = (byte) (len%256);
        theBufferToSend[17] = (byte) ((len>>8)%256);
        theBufferToSend[18] = (byte) ((len>>16)%256);
        theBufferToSend[19] = (byte) ((len>>24)%256);

        //communicate desired filename in binary form stored at offset 20 of buffer
        if (nameMaybe != null)
        {
		    int pos2=0; int pos3=0;                          //character index / filename field index
		    int i;

            // Offset 20, the sum of the preceding field sizes.
            i = 4 + 1 + 1 + 2 + 4 + 4 + 4;
            // Copies one byte per character, keeping only the low 8 bits of each char, up to 256
            // bytes. Once the name runs out, the inner loop zero-fills the rest and leaves pos3 at
            // 256; the increments after it push pos3 to 257, which ends the for loop.
            for (; pos3 < MAX_WLAN_FILE_NAME_LENGTH; pos2++)
		    {
			    if (pos2<nameMaybe.length())
			    {
                    theBufferToSend[i]=(byte)nameMaybe.charAt(pos2);
                } else while (pos3 < MAX_WLAN_FILE_NAME_LENGTH) {
                    theBufferToSend[i] = 0;   //zero-fill the rest of the filename field
                    i++;
                    pos3++;
                }
                i++;
                pos3++;
            }
        }


        try {
            int offset = 0;
            int bytes = sendLen;
            // OutputStream.write sends the whole range, so this loop runs once: offset becomes
            // sendLen and bytes becomes 0.
            while (bytes > 0) {
                mWriteStream.write(theBufferToSend, offset, sendLen - offset);
                offset += bytes;
                bytes = sendLen - offset;
            }
            return;

        } catch (IOException e) {
            e.printStackTrace();
            return;
        }


    }

    void sendDatagram()         //sends this->mDatagram over TCP/IP
    {
        // Sends only the first 20 bytes of the 128-byte array: start tokens, type, then the 15
        // mDatagram fields. Unlike file requests, a write error here throws RuntimeException to
        // the caller.
        if (mWriteStream == null) return;

        byte theBufferToSend[] = new byte[128];                //the complete buffer
        theBufferToSend[0] = WLAN_PROTOCOL_START_TOKEN_1;
        theBufferToSend[1] = WLAN_PROTOCOL_START_TOKEN_2;
        theBufferToSend[2] = WLAN_PROTOCOL_START_TOKEN_3;
        theBufferToSend[3] = WLAN_PROTOCOL_START_TOKEN_4;
        theBufferToSend[4] = WLAN_MT_DATAGRAM;

        theBufferToSend[5] = mDatagram.front_side_camera;
        theBufferToSend[6] = mDatagram.firmware_update;
        theBufferToSend[7] = mDatagram.video_transport_suspended;
        theBufferToSend[8] = mDatagram.shutdown_request;
        theBufferToSend[9] = mDatagram.zoom;
        theBufferToSend[10] = mDatagram.pairing_mode;
        theBufferToSend[11] = mDatagram.bootloader_update;
        theBufferToSend[12] = mDatagram.update_section;
        theBufferToSend[13] = mDatagram.up_is_up;
        theBufferToSend[14] = mDatagram.channel_num;
        theBufferToSend[15] = mDatagram.battery_status;
        theBufferToSend[16] = mDatagram.capture_button;
        theBufferToSend[17] = mDatagram.led_status;
        theBufferToSend[18] = mDatagram.imager_connected;
        theBufferToSend[19] = mDatagram.tx_app_fw_update_success;

        try {
            int offset = 0;
            int bytes = 20;
            while (bytes > 0) {
                mWriteStream.write(theBufferToSend, offset, 20 - offset);
                offset += bytes;
                bytes = 20 - offset;
            }

            return;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    //datagram initialization and sending routines
    void sendStartVideoTransfer() {
        // Each control method changes one field and sends the whole datagram, only while the
        // listening thread is alive; the other fields go out as last decoded from the camera.
        if (isConnected()) {
            mDatagram.video_transport_suspended = 0x0;
            sendDatagram();
        }
    }

    /**
     * Sets front_side_camera to 1 here, while frontView sends 0.
     */
    public void sideView() {
        if (isConnected()) {
            mDatagram.front_side_camera = 0x1;
            sendDatagram();
        }
    }

    public void frontView() {
        if (isConnected()) {
            mDatagram.front_side_camera = 0x0;
            sendDatagram();
        }
    }

    void sendStopVideoTransfer() {
        if (isConnected()) {
            mDatagram.video_transport_suspended = 0x1;
            sendDatagram();
        }
    }

    /**
     * The flag stays 1 in mDatagram until a received datagram overwrites it.
     */
    void sendShutdownRequest() {
        if (isConnected()) {
            mDatagram.shutdown_request = 0x1;
            sendDatagram();
        }
    }

    /**
     * Decoded 8-byte header of a file-system reply; nFile and nBytesTransferred always hold the
     * same value.
     */
    class file_info_hdr_struct {
        int nBytesTransferred;
        int nFile;
        int requestId;
    }

    /**
     * One remote directory entry as decoded by read_file_info_struct; fName starts empty so
     * characters can be appended.
     */
    class file_info_struct {
        int audioClipExists;
        int len;
        int timeStamp;
        int dateStamp;
        String fName = "";
    }

    /**
     * Fields of one video pellet header; decodeJpellet does not fill type or receive_bucket.
     */
    class JPellet {
        int type;             //WLAN_MT_IMAGE_PELLET
        int frame_num;
        int pellet_num;
        int num_frame_pellets;
        int pellet_data_len;
        int frame_data_len;
        int receive_bucket;
    }

    /**
     * The fields are signed bytes, so values above 127 read back negative: a battery byte of 200
     * is -56 here and in checkBatteryStatus.
     */
    class Datagram {
        //Front Side Cam         0 = front    1= side
        //Firmware Update        0 = normal operation,  1 = firmware update
        //Stream                 0 = stream video,  1 = don't
        //Shutdown               0 = no, 1 = yes
        //Zoom                   0 = zoom out, 1 = zoom in
        //Audio Pairing          0 = no,  1 = yes
        //Bootload               0 = regular operation,  1 = boot load mode
        //FW section             update section
        //UpIsUp                 0 = straight,  1 = "upside down"
        //Channel Num            0->255
        //Battery Status         reported by the camera
        //Capture Button         0 = not pressed, else pressed (triggers photo or video capture)
        //Led Status
        //Imager Connected       0 = no, 1 = yes
        //AppFWUpdate Status     0 = updating app fw not successful, 1 = successful
        public byte front_side_camera;
        public byte firmware_update;
        public byte video_transport_suspended;
        public byte shutdown_request;
        public byte zoom;
        public byte pairing_mode;
        public byte bootloader_update;
        public byte update_section;
        public byte up_is_up;
        public byte channel_num;
        public byte battery_status;
        public byte capture_button;
        public byte led_status;
        public byte imager_connected;
        public byte tx_app_fw_update_success;
    }


}
