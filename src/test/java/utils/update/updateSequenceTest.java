/*
 * Tests updateSequence end to end against a local HTTP server that serves the bytes in the served
 * map by request path and answers 404 for anything else. The server starts once and MyConf's URLs
 * are pointed at it before any test runs. Before each test, files from earlier runs are removed
 * and the local ver is reset to 0.0.1, the version the checks compare against.
 */
package utils.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import utils.MyConf;

/*Runs in surefire's working directory under target/; the update server is a local HttpServer.*/
public class updateSequenceTest {
	static HttpServer server;
	static HashMap<String, byte[]> served = new HashMap<>();
	/**
	 * Arbitrary payload that is compared byte for byte after download and never unpacked.
	 */
	static final byte[] ZIP = {'P', 'K', 3, 4, 0, 9, 8};

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back below to build rootSite.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = served.get(ex.getRequestURI().getPath());
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// updateURL must be reassigned too, because it was built from the old rootSite when MyConf
		// was initialised and does not follow later changes.
		MyConf.rootSite = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		MyConf.updateURL = MyConf.rootSite + "ver";
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void clean() throws Exception {
		// ../bin lies outside the working directory because copy steps write into ../bin/resource.
		for (String f : new String[] {"ver", "update.zip", "update", "updateClass", "ran", "../bin"})
			new updateSequence().deleteFold(new File(f));
		write("ver", "0.0.1");
		served.clear();
	}

	static void write(String file, String text) throws Exception {
		Files.write(new File(file).toPath(), text.getBytes("UTF-8"));
	}

	static String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
	}

	@Test
	public void mainWritesUpdateClassWithOneCopyStep() {
		updateSequence.main(new String[0]);
		updateClass up = new updateClass().getUpdateClass("updateClass");
		assertEquals(1, up.sequence.size());
		updateData d = (updateData) up.sequence.get("songs");
		assertEquals("copy", d.UpdateType);
		assertEquals("../bin/resource", d.UpdateFileFold);
		assertNull(new updateClass().getUpdateClass("missing"));
	}

	@Test
	public void needUpdateOnlyForNewerServerVersionOfSameForm() {
		// Against the local 0.0.1, a newer version must count even with a trailing newline, while
		// an equal version and 0.0.10 must not.
		served.put("/ver", "0.0.2\n".getBytes());
		assertTrue(new updateSequence().needUpdate());
		served.put("/ver", "0.0.1".getBytes());
		assertFalse(new updateSequence().needUpdate());
		served.put("/ver", "0.0.10".getBytes());
		assertFalse(new updateSequence().needUpdate());
	}

	@Test
	public void getUpdateFilesSavesUpdateZip() throws Exception {
		served.put("/update.zip", ZIP);
		assertTrue(new updateSequence().getUpdateFiles(MyConf.rootSite + "update.zip"));
		assertArrayEquals(ZIP, Files.readAllBytes(new File("update.zip").toPath()));

		// Binding a socket and then closing it leaves a port with nothing listening, so the
		// download must return false instead of throwing.
		ServerSocket closed = new ServerSocket(0, 1, server.getAddress().getAddress());
		closed.close();
		assertFalse(new updateSequence().getUpdateFiles("http://127.0.0.1:" + closed.getLocalPort() + "/update.zip"));
	}

	/*Waits out the background check's own 100 s.*/
	@Test
	public void startWithoutUpdateZipDownloadsItInBackground() throws Exception {
		served.put("/ver", "0.0.2".getBytes());
		served.put("/update.zip", ZIP);
		updateStart.main(new String[0]);
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof updateSequence) t.join(150000);
		assertArrayEquals(ZIP, Files.readAllBytes(new File("update.zip").toPath()));
	}

	/*Answers the confirm dialog through Swing once it shows.*/
	static void answer(int option) {
		// Polls up to 200 times, 100 ms apart, for a showing dialog that holds a JOptionPane. It
		// sets the value on the event thread, which closes the confirm dialog with that answer.
		Thread t = new Thread(() -> {
			for (int i = 0; i < 200; i++) {
				for (Window w : Window.getWindows())
					if (w.isShowing() && w instanceof JDialog
							&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
						JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
						SwingUtilities.invokeLater(() -> pane.setValue(option));
						return;
					}
				try { Thread.sleep(100); } catch (InterruptedException e) { return; }
			}
		});
		// As a daemon thread, a poll that is never answered cannot keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	@Test(timeout = 60000)
	public void doUpdateAppliesUpdateZipWhenConfirmed() throws Exception {
		assertFalse(new updateSequence().doUpdate());

		new File("update").mkdir();
		new File("../bin/resource").mkdirs();
		write("update/ver", "0.0.2");
		write("update/songs", "新歌");
		// The cmd step is stored under the empty key and creates the file ran, which the test
		// waits for at its end.
		updateClass up = new updateClass();
		up.sequence.put("songs", new updateData("copy", "songs", "../bin/resource", ""));
		up.sequence.put("", new updateData("cmd", "", "", "touch ran"));
		up.saveUpdate("update/updateClass");
		ZipUtil.doZip("update", "update.zip");
		new updateSequence().deleteFold(new File("update"));

		// Declining must leave update.zip and the local version untouched.
		answer(JOptionPane.NO_OPTION);
		assertFalse(new updateSequence().doUpdate());
		assertTrue(new File("update.zip").exists());
		assertEquals("0.0.1", read("ver"));

		// Accepting must move songs into ../bin/resource, replace ver with the packaged 0.0.2 and
		// delete update.zip.
		answer(JOptionPane.YES_OPTION);
		assertTrue(new updateSequence().doUpdate());
		assertEquals("新歌", read("../bin/resource/songs"));
		assertFalse(new File("update/songs").exists());
		assertEquals("0.0.2", read("ver"));
		assertFalse(new File("update.zip").exists());
		JLabel label = null;
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && "升级软件".equals(((JDialog) w).getTitle()))
				label = (JLabel) ((JDialog) w).getContentPane().getComponent(0);
		assertTrue(label.getText().startsWith("升级完成，正在重新启动程序..."));
		// Every dot-printing thread must end within 3 s once the update has finished.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof updateSequence.printDot) {
				t.join(3000);
				assertFalse(t.isAlive());
			}
		waitingUpdateDialog waiting = new waitingUpdateDialog(null, "x", "t");
		// The test builds its own dot thread on a throwaway dialog and expects at least one dot
		// appended after 1.5 s.
		updateSequence.printDot dot = new updateSequence().new printDot(waiting);
		dot.start();
		Thread.sleep(1500);
		dot.theDialog = null;
		assertTrue(waiting.getLabel().startsWith("x."));
		while (!new File("ran").exists()) Thread.sleep(100);
	}
}
