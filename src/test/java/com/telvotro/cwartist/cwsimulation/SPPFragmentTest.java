/*
 * Plays the remote device against SPPFragment's SppThread through Robolectric's shadow RFCOMM
 * sockets: it connects, sends text, receives a picked file and disconnects. pickFile goes through
 * the real ChooseBinFileDialog and feeds its result back to MainActivity so the fragment's
 * onActivityResult runs.
 */
package com.telvotro.cwartist.cwsimulation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SPPFragmentTest {
    private ActivityController<MainActivity> main;
    private SPPFragment fragment;

    @Before
    public void setUp() throws InterruptedException {
        main = AppHost.startMain(false, false, true);
        fragment = (SPPFragment) main.get().getSupportFragmentManager().getFragments().get(0);
        // The thread opens its server socket asynchronously, and a remote can only connect once it
        // exists.
        AppHost.waitUntil(() -> fragment.mSppThread.mServerSocket != null);
    }

    @After
    public void tearDown() {
        main.destroy();
    }

    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    /** Presses the send button and picks a new 20-byte fw.bin in the ChooseBinFileDialog it opens. */
    private File pickFile() throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "fw.bin");
        // The file sits in the folder the send button opens the dialog at, so it shows up as a
        // row.
        file.getParentFile().mkdirs();
        ChooseBinFileDialogTest.write(file, 20);
        main.get().findViewById(R.id.btn_send).performClick();
        Intent started = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
        assertEquals(".bin", started.getStringExtra(ChooseBinFileDialog.FILTER));
        assertEquals(Environment.getExternalStorageDirectory().getPath(),
                started.getStringExtra(ChooseBinFileDialog.CURRENT_PATH));
        ChooseBinFileDialog dialog = ChooseBinFileDialogTest.start(started);
        assertTrue(ChooseBinFileDialogTest.click(dialog, file.getName()));
        dialog.findViewById(R.id.select_button).performClick();
        // Hands the dialog's result back to the activity as if the dialog had returned to it.
        shadowOf(main.get()).receiveResult(started, shadowOf(dialog).getResultCode(),
                shadowOf(dialog).getResultIntent());
        return file;
    }

    @Test
    public void remoteConnectsTalksAndGetsThePickedFile() throws Exception {
        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(remote).setName("Receiver");
        // Completes the fragment's pending accept and returns the socket whose streams the test
        // drives as the remote.
        BluetoothSocket socket = shadowOf(fragment.mSppThread.mServerSocket).deviceConnected(remote);
        // The text needs the device name to arrive before the connected state.
        AppHost.waitUntil(() -> text(R.id.txt_state).equals("Connected to Receiver"));

        // Bytes written here are what the fragment's socket reads.
        OutputStream remoteSends = shadowOf(socket).getInputStreamFeeder();
        remoteSends.write("hello".getBytes());
        remoteSends.flush();
        AppHost.waitUntil(() -> text(R.id.txt_read).equals("hello"));

        File file = pickFile();
        byte[] received = new byte[20];
        InputStream remoteGets = shadowOf(socket).getOutputStreamSink();
        // A read may return fewer bytes than asked for, so the loop runs until all 20 have
        // arrived.
        for (int n = 0; n < received.length; ) {
            n += remoteGets.read(received, n, received.length - n);
        }
        assertArrayEquals(Files.readAllBytes(file.toPath()), received);

        // Closing the feeder ends the fragment's read, so the thread goes back to listening.
        remoteSends.close();
        AppHost.waitUntil(() -> text(R.id.txt_state).equals("Listening"));
    }

    @Test
    public void pickingAFileWithNoRemoteShowsToast() throws IOException {
        pickFile();
        // With no remote connected, the fragment sends nothing and shows its toast.
        assertEquals("沒有連線的裝置", ShadowToast.getTextOfLatestToast());
    }
}
