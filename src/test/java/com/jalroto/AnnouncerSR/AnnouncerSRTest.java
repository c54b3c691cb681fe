package com.jalroto.AnnouncerSR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalroto.Shared.EnhancedDesktopPane;
import com.jalroto.Shared.EnhancedInternalFrame;
import com.jalroto.Shared.RemoteMatchInfo;
import com.jalroto.Shared.ScreenLayoutSupport;
import com.jalroto.Shared.SoapUtils;
import com.jalroto.stubs.StandInServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// One test a job of shared/jobs.md, against the stand-in server on a free loopback port.
public class AnnouncerSRTest
{
	private static final String PASSWORD = "secret";
	private static final String SETTINGS = "TournamentSR connection settings";
	private static final String REFUSED = "TournamentSR not accepting the connection";
	/**
	 * A thread-safe list, because exits are recorded on whichever thread calls System.exit while
	 * the tests read them from another.
	 */
	private static final List<Integer> exits = new CopyOnWriteArrayList<Integer>();

	@BeforeClass
	public static void trapExit()
	{
		System.setSecurityManager(new SecurityManager()
		{
			// Every other permission check passes, so only exiting is affected.
			public void checkPermission(Permission permission)
			{
			}

			// JFrame.setDefaultCloseOperation asks too; only System.exit is stopped.
			public void checkExit(int status)
			{
				// System.exit goes through Runtime.exit, so that frame on the stack marks a real
				// exit. The throw keeps the program from ending.
				for (StackTraceElement frame : new Throwable().getStackTrace()) {
					if (frame.getClassName().equals("java.lang.Runtime") && frame.getMethodName().equals("exit")) {
						exits.add(status);
						throw new SecurityException("exit " + status);
					}
				}
			}
		});
	}

	@AfterClass
	public static void releaseExit()
	{
		// Restores normal behaviour for whatever runs after this class.
		System.setSecurityManager(null);
	}

	@After
	public void closeWindows()
		throws Exception
	{
		onEdt(() -> {
			// Every window, from any test, is disposed so that none leaks into the next test.
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
			return null;
		});
		// A connection dialog closed here lets its getConnection call exit.
		Thread.sleep(300);
		// Cleared after the pause, so exits caused by this cleanup do not count in the next test.
		exits.clear();
	}

	@Test
	public void startFillsTheDialogFromTheArguments()
		throws Exception
	{
		// main runs on its own thread so that this thread is free to find and work the settings
		// dialog it opens.
		new Thread(() -> AnnouncerSR.main(new String[] { "5000", "localhost" })).start();
		JDialog dialog = waitForDialog(SETTINGS);
		// The fields are server, password and port, in that order. With two arguments the port
		// comes first; a single argument is the server alone and leaves port 12644.
		assertEquals(Arrays.asList("localhost", "", "5000"), texts(dialog));
		assertTrue(((AnnouncerSR)dialog.getOwner()).getTitle().startsWith("AnnouncerSR 8.5.0 (Jan 26, 2025)"));
		onEdt(() -> { dialog.dispose(); return null; });

		new Thread(() -> AnnouncerSR.main(new String[] { "otherhost" })).start();
		assertEquals(Arrays.asList("otherhost", "", "12644"), texts(waitForDialog(SETTINGS)));
	}

	@Test
	public void connectionSettingsAreChecked()
		throws Exception
	{
		// A blank server and port 0 go in, so each check can be tripped in turn.
		AnnouncerSR app = onEdt(() -> new AnnouncerSR(" ", 0));
		new Thread(app::getConnection).start();
		JDialog dialog = waitForDialog(SETTINGS);

		assertEquals("You must specify a server name or address", settingsMessage(dialog, " ", ""));
		assertEquals("You must specify a password", settingsMessage(dialog, "localhost", " "));
		// With server and password valid, port 0 is the only value left to reject.
		assertEquals("Port numbers range between 1 and 65535", settingsMessage(dialog, "localhost", PASSWORD));

		clickLater(button(dialog, "Exit"));
		// Exit on the settings dialog ends the program with status 0.
		waitFor(() -> exits.contains(0));
	}

	@Test
	public void connectShowsTheListsAndRetriesAfterAnError()
		throws Exception
	{
		int port = startServer();
		AnnouncerSR app = onEdt(() -> new AnnouncerSR("localhost", port));
		onEdt(() -> { app.setVisible(true); return null; });
		new Thread(app::getConnection).start();

		// The wrong password brings a refusal message, and the settings dialog then comes back for
		// the retry.
		pressConnect("wrong");
		assertTrue(message(REFUSED).contains("The password is incorrect"));
		pressConnect(PASSWORD);
		// The Ring 3 list appearing is taken as the sign that every list has been built.
		waitFor(() -> list(app, "Ring 3") != null);

		// The ready list starts in round number order, with ties broken by match number, matching
		// the checked View option.
		assertEquals(Arrays.asList(1, 2, 3, 5, 10, 4, 6, 7), numbers(list(app, null)));
		assertEquals(Arrays.asList(8), numbers(list(app, "Ring 1")));
		assertEquals(Arrays.asList(9), numbers(list(app, "Ring 2")));
		assertTrue(item(app, "Round number").isSelected());

		assertEquals("Sent to Ring 2", find(frame(app, "Ring 2"), JLabel.class).get(0).getText());
		assertEquals(3, find(app.getContentPane(), JInternalFrame.class).size());
		// The location windows are placed so that they do not overlap one another.
		assertFalse(frame(app, "Ring 1").getBounds().intersects(frame(app, "Ring 2").getBounds()));
		assertFalse(frame(app, "Ring 3").getBounds().intersects(frame(app, "Ring 2").getBounds()));
	}

	@Test
	public void doubleClickMovesMatchesBetweenLists()
		throws Exception
	{
		AnnouncerSR app = connected(startServer());
		MatchLocationJList ready = list(app, null);
		MatchLocationJList ring1 = list(app, "Ring 1");

		// Row 0 of the ready list is match 1. A double click sends it to Ring 1, where it follows
		// match 8.
		doubleClick(ready, 0);
		assertEquals(Arrays.asList(8, 1), numbers(ring1));
		assertEquals(1, ((RemoteMatchInfo)ring1.getSelectedValue()).getNumber());
		// The moved match is selected and shows its card as just sent.
		assertTrue(rowText(ring1, 1).contains("(sent 0 min ago)"));

		// Double clicking it in Ring 1 returns it to the ready list, where it is selected.
		doubleClick(ring1, 1);
		assertEquals(Arrays.asList(8), numbers(ring1));
		assertEquals(1, ((RemoteMatchInfo)ready.getSelectedValue()).getNumber());

		doubleClick(ready, 7);
		assertEquals(7, numbers(ready).get(7).intValue());
	}

	@Test
	public void dragAndDropMovesMatches()
		throws Exception
	{
		AnnouncerSR app = connected(startServer());
		MatchLocationJList ready = list(app, null);
		MatchLocationJList ring3 = list(app, "Ring 3");
		TransferHandler mover = ready.getTransferHandler();
		// Exporting to a private clipboard yields the Transferable a drop would carry, without a
		// real mouse drag.
		Clipboard clipboard = new Clipboard("drag");

		onEdt(() -> { ready.setSelectedIndex(0); mover.exportToClipboard(ready, clipboard, TransferHandler.MOVE); return null; });
		Transferable match1 = clipboard.getContents(null);
		// A match cannot be dropped back on the list it came from.
		assertFalse(mover.canImport(new TransferHandler.TransferSupport(ready, match1)));

		// Ring 3's first check box. While it is ticked, the location refuses drops.
		JCheckBox doNotUse = find(frame(app, "Ring 3"), JCheckBox.class).get(0);
		onEdt(() -> { doNotUse.doClick(); return null; });
		assertFalse(mover.canImport(new TransferHandler.TransferSupport(ring3, match1)));
		onEdt(() -> { doNotUse.doClick(); return null; });
		assertTrue(mover.canImport(new TransferHandler.TransferSupport(ring3, match1)));

		// importData runs on the event thread and moves match 1 out of the ready list into Ring 3.
		assertTrue(onEdt(() -> mover.importData(new TransferHandler.TransferSupport(ring3, match1))));
		assertEquals(Arrays.asList(1), numbers(ring3));
		assertFalse(numbers(ready).contains(1));
	}

	@Test
	public void movesMadeByAnotherClientShowWithoutAClick()
		throws Exception
	{
		int port = startServer();
		AnnouncerSR mine = connected(port);
		AnnouncerSR other = connected(port);

		// The move is made in the other client, and waitFor covers the delay before the server's
		// update reaches this one.
		doubleClick(list(other, null), 0);
		waitFor(() -> numbers(list(mine, "Ring 1")).contains(1));
		assertFalse(numbers(list(mine, null)).contains(1));
	}

	@Test
	public void newLocationWindowHoldsItsMatches()
		throws Exception
	{
		int port = startServer();
		AnnouncerSR app = connected(port);
		// A second client sends match 5 to Ring 4, a location that has no window yet.
		TsrLocationClient other = new TsrLocationClient(connect(port), PASSWORD, null);
		assertTrue(other.update(5, "Ring 4", System.currentTimeMillis()));
		waitFor(() -> !numbers(list(app, null)).contains(5));

		EnhancedDesktopPane desktop = find(app.getContentPane(), EnhancedDesktopPane.class).get(0);
		// A double click near the desktop's lower right corner, on empty desktop, asks for a new
		// location.
		SwingUtilities.invokeLater(() -> desktop.dispatchEvent(new MouseEvent(desktop, MouseEvent.MOUSE_CLICKED,
			0, 0, desktop.getWidth() - 5, desktop.getHeight() - 5, 2, false, MouseEvent.BUTTON1)));
		JDialog dialog = waitForDialog("Create a new location");
		JTextField name = find(dialog, JTextField.class).get(0);

		name.setText(" ");
		// clickLater, so the test thread is free to read and dismiss the message that follows.
		clickLater(button(dialog, "Create location"));
		assertEquals("The location name cannot be blank.", message("Invalid location"));
		name.setText("ring 1");
		clickLater(button(dialog, "Create location"));
		// Names are compared ignoring case, so ring 1 clashes with Ring 1.
		assertEquals("\"ring 1\" is already a location name.", message("Invalid location"));
		name.setText("Ring 4");
		// No message follows a valid name, so the click can run through onEdt.
		onEdt(() -> { button(dialog, "Create location").doClick(); return null; });

		assertTrue(dialog.isShowing());
		assertEquals(Arrays.asList(5), numbers(list(app, "Ring 4")));
	}

	@Test
	public void viewMenuSortsTheReadyList()
		throws Exception
	{
		AnnouncerSR app = connected(startServer());

		// Each option re-sorts the ready list, and ties in start time, bracket or round fall back
		// to match number.
		click(item(app, "Match number"));
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 10), numbers(list(app, null)));
		click(item(app, "Start time"));
		assertEquals(Arrays.asList(1, 3, 2, 10, 5, 4, 6, 7), numbers(list(app, null)));
		click(item(app, "Bracket"));
		assertEquals(Arrays.asList(5, 6, 10, 7, 1, 2, 3, 4), numbers(list(app, null)));
		click(item(app, "Round number"));
		assertEquals(Arrays.asList(1, 2, 3, 5, 10, 4, 6, 7), numbers(list(app, null)));
	}

	@Test
	public void chosenFontReachesEveryListAndCancelChangesNothing()
		throws Exception
	{
		AnnouncerSR app = connected(startServer());

		// OK applies size 21. Cancel with 30 must then leave 21 everywhere, on lists and labels
		// alike.
		chooseFont(app, 21, "OK");
		chooseFont(app, 30, "Cancel");
		for (MatchLocationJList list : find(app.getContentPane(), MatchLocationJList.class)) {
			assertEquals(21, list.getFont().getSize());
		}
		for (JLabel title : find(app.getContentPane(), JLabel.class)) {
			assertEquals(21, title.getFont().getSize());
		}
	}

	@Test
	public void tileOptionsFollowTheWindows()
		throws Exception
	{
		AnnouncerSR empty = onEdt(() -> new AnnouncerSR("localhost", 1));
		// With no connection there are no location windows, so the tile menu is disabled.
		assertFalse(((JMenuItem)item(empty, "Tile location windows")).isEnabled());

		AnnouncerSR app = connected(startServer());
		JMenu tile = (JMenu)item(app, "Tile location windows");
		List<String> options = new ArrayList<String>();
		for (int i = 0; i < tile.getItemCount(); i++) {
			options.add(tile.getItem(i).getText());
		}
		assertEquals(Arrays.asList("1 row x 3 across", "2 rows x 2 across", "3 rows x 1 across"), options);

		// These positions give the reading order Ring 1, Ring 3, Ring 2. Tiling keeps that order
		// and fills the top row first.
		onEdt(() -> {
			frame(app, "Ring 1").setLocation(0, 0);
			frame(app, "Ring 3").setLocation(300, 10);
			frame(app, "Ring 2").setLocation(0, 300);
			return null;
		});
		click(item(app, "2 rows x 2 across"));
		EnhancedDesktopPane desktop = find(app.getContentPane(), EnhancedDesktopPane.class).get(0);
		// Each tile is half the desktop in both directions, rounded down.
		int width = desktop.getWidth() / 2;
		int height = desktop.getHeight() / 2;
		assertEquals(new Rectangle(0, 0, width, height), frame(app, "Ring 1").getBounds());
		assertEquals(new Rectangle(width, 0, width, height), frame(app, "Ring 3").getBounds());
		assertEquals(new Rectangle(0, height, width, height), frame(app, "Ring 2").getBounds());
	}

	@Test
	public void windowsMenuRaisesAndIconsArePacked()
		throws Exception
	{
		AnnouncerSR app = connected(startServer());
		EnhancedDesktopPane desktop = find(app.getContentPane(), EnhancedDesktopPane.class).get(0);
		JInternalFrame ring2 = frame(app, "Ring 2");
		assertTrue(onEdt(() -> {
			// Ring 2 is iconified and the desktop shrunk by 40 pixels. Its icon must stay at the
			// left edge, with its bottom on the desktop's last row of pixels.
			ring2.setIcon(true);
			desktop.setSize(desktop.getWidth(), desktop.getHeight() - 40);
			Rectangle icon = ring2.getDesktopIcon().getBounds();
			return (icon.x == 0) && (icon.y + icon.height == desktop.getHeight() - 1);
		}));

		// A right button press flagged as a popup trigger opens the desktop's windows menu.
		onEdt(() -> { desktop.dispatchEvent(new MouseEvent(desktop, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true,
			MouseEvent.BUTTON3)); return null; });
		// Choosing Ring 2 there restores it from its icon and selects it.
		click(windowsMenuItem("Ring 2"));
		assertFalse(ring2.isIcon());
		assertTrue(ring2.isSelected());
	}

	@Test
	public void disconnectEmptiesTheWindowAndReconnectRebuilds()
		throws Exception
	{
		AnnouncerSR app = connected(startServer());
		// clickLater lets the test thread read and dismiss the severed-connection message.
		clickLater(item(app, "Disconnect"));
		assertEquals("The TournamentSR connection has been severed.", message("Server connection dropped"));
		// After the disconnect, both the ready list and every location window are gone.
		waitFor(() -> list(app, null) == null && find(app.getContentPane(), JInternalFrame.class).isEmpty());

		// The settings dialog opens again, and connecting afresh rebuilds all lists with the 8
		// ready matches.
		pressConnect(PASSWORD);
		waitFor(() -> list(app, "Ring 3") != null);
		assertEquals(8, list(app, null).getModel().getSize());
	}

	@Test
	public void exitEndsTheProgram()
		throws Exception
	{
		AnnouncerSR app = connected(startServer());
		clickLater(item(app, "Exit"));
		waitFor(() -> exits.contains(0));
	}

	@Test
	public void listRepaintsAfterAnIdleMinute()
		throws Exception
	{
		AnnouncerSR app = connected(startServer());
		MatchLocationJList ring1 = list(app, "Ring 1");
		// The refresh timer is private, so it is read through reflection.
		Field field = MatchLocationJList.class.getDeclaredField("refreshTimer");
		field.setAccessible(true);
		Timer timer = (Timer)field.get(ring1);

		// The list is painted once into an offscreen image. After that the timer must be running
		// every 60000 ms, with the list as its listener.
		onEdt(() -> { ring1.paint(new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB).getGraphics()); return null; });
		assertTrue(timer.isRunning());
		assertEquals(60000, timer.getDelay());
		assertTrue(Arrays.asList(timer.getActionListeners()).contains(ring1));
		assertTrue(rowText(ring1, 0).matches(".*\\(sent \\d+ min ago\\)"));
	}

	@Test
	public void sharedWindowCallsDoWhatTheySay()
		throws Exception
	{
		AnnouncerSR app = connected(startServer());
		EnhancedDesktopPane desktop = find(app.getContentPane(), EnhancedDesktopPane.class).get(0);
		MatchLocationJList ring1 = list(app, "Ring 1");
		EnhancedInternalFrame frame = frame(app, "Ring 1");
		JDialog attached = new JDialog();
		JPanel background = new JPanel();
		JMenu windows = new JMenu("Windows");

		onEdt(() -> {
			// Each call runs once on the event thread, and its effect is checked below.
			find(frame, MatchesListPanel.class).get(0).setHostTitle("Ring one");
			frame.attachDialog(attached);
			attached.setVisible(true);
			frame.setSize(desktop.getWidth() + 200, 100);
			// The frame is made 200 pixels wider than the desktop, and checkSizeLimit must bring
			// it back to the desktop's width.
			frame.checkSizeLimit(true, false);
			desktop.setBackground(background);
			desktop.addWindowsMenu(windows);
			ring1.enableDrop(false);
			return null;
		});
		// The background panel is sized to the desktop later, so the test waits for that.
		waitFor(() -> desktop.getSize().equals(background.getSize()));

		assertEquals("Ring one", frame.getTitle());
		assertEquals(desktop.getWidth(), frame.getWidth());
		// The new menu holds one item per location window.
		assertEquals(3, windows.getItemCount());
		assertFalse(ring1.dropAllowed());
		onEdt(() -> { frame.dispose(); return null; });
		// Disposing the frame also disposes the dialog attached to it.
		assertFalse(attached.isDisplayable());
	}

	@Test
	public void macOsPathSetsTheScreenMenuBar()
		throws Exception
	{
		// isMacOS is static and shared with later tests, hence the reset in finally.
		ScreenLayoutSupport.isMacOS = true;
		try {
			onEdt(() -> new AnnouncerSR("localhost", 1));
			assertEquals("true", System.getProperty("apple.laf.useScreenMenuBar"));
		}
		finally {
			ScreenLayoutSupport.isMacOS = false;
		}
	}

	@Test
	public void failedConnectionsReportTheirCause()
		throws Exception
	{
		// A port bound and then released is almost surely closed, so connecting to it fails and
		// gives null.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		assertNull(SoapUtils.connectClient("localhost", closed.getLocalPort(), false, null, null, null));

		int port = startServer();
		TsrLocationClient refused = new TsrLocationClient(connect(port), "wrong", null);
		// assertSame holds because status strings are interned.
		assertSame("BadPassword", refused.getLastResult());
		assertFalse(refused.isConnected());

		// A server with no data file answers with Unavailable.
		int noData = new StandInServer(PASSWORD, "no-such-file.xml").start(0);
		assertSame("Unavailable", new TsrLocationClient(connect(noData), PASSWORD, null).getLastResult());

		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The server accepts but never replies. The client gives up after at least five
			// seconds and reports itself disconnected.
			new Thread(() -> { try { silent.accept(); } catch (Exception e) { } }).start();
			long started = System.currentTimeMillis();
			TsrLocationClient unanswered = new TsrLocationClient(connect(silent.getLocalPort()), PASSWORD, null);
			assertSame(TsrLocationClient.SERVICE_STATUS_TSRLC_DISCONNECTED, unanswered.getLastResult());
			assertTrue(System.currentTimeMillis() - started >= 5000);
		}
	}

	// Helpers

	private static int startServer()
		throws Exception
	{
		// Port 0 lets the server take any free port, which start returns.
		return new StandInServer(PASSWORD, "stubs/tournament.xml").start(0);
	}

	private static Socket connect(int port)
	{
		return SoapUtils.connectClient("localhost", port, false, null, null, null);
	}

	private static AnnouncerSR connected(int port)
		throws Exception
	{
		AnnouncerSR app = onEdt(() -> new AnnouncerSR("localhost", port));
		onEdt(() -> { app.setVisible(true); return null; });
		new Thread(app::getConnection).start();
		pressConnect(PASSWORD);
		waitFor(() -> list(app, "Ring 3") != null);

		return app;
	}

	private static void pressConnect(String password)
		throws Exception
	{
		JDialog dialog = waitForDialog(SETTINGS);
		// The second text field is the password and the first is the server name.
		onEdt(() -> { find(dialog, JTextField.class).get(1).setText(password); return null; });
		clickLater(button(dialog, "Connect"));
		waitFor(() -> !dialog.isShowing());
	}

	private static String settingsMessage(JDialog dialog, String server, String password)
		throws Exception
	{
		onEdt(() -> {
			find(dialog, JTextField.class).get(0).setText(server);
			find(dialog, JTextField.class).get(1).setText(password);
			return null;
		});
		clickLater(button(dialog, "Connect"));

		// Returns the text of the Invalid settings message and dismisses it.
		return message("Invalid settings");
	}

	private static void chooseFont(AnnouncerSR app, int size, String button)
		throws Exception
	{
		clickLater(item(app, "Change font..."));
		JDialog dialog = waitForDialog("Set the font for all lists");
		onEdt(() -> { find(dialog, JSpinner.class).get(0).setValue(size); button(dialog, button).doClick(); return null; });
	}

	private static void doubleClick(JList list, int index)
		throws Exception
	{
		onEdt(() -> {
			Rectangle cell = list.getCellBounds(index, index);
			// A click count of 2 makes this a double click, placed two pixels inside the cell's
			// corner.
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 2, cell.y + 2, 2, false,
				MouseEvent.BUTTON1));
			return null;
		});
	}

	private static String rowText(JList list, int index)
		throws Exception
	{
		// Renders the row unselected and returns the label's text.
		return onEdt(() -> ((JLabel)list.getCellRenderer().getListCellRendererComponent(list,
			list.getModel().getElementAt(index), index, false, false)).getText());
	}

	private static MatchLocationJList list(AnnouncerSR app, String name)
	{
		for (MatchLocationJList list : find(app.getContentPane(), MatchLocationJList.class)) {
			// Location lists are named for their location. The ready list has no name and is
			// matched by null.
			if (Objects.equals(name, list.getName())) {
				return list;
			}
		}
		return null;
	}

	private static EnhancedInternalFrame frame(AnnouncerSR app, String name)
	{
		// The internal frame that holds the named list.
		return (EnhancedInternalFrame)SwingUtilities.getAncestorOfClass(JInternalFrame.class, list(app, name));
	}

	private static List<Integer> numbers(JList list)
	{
		List<Integer> numbers = new ArrayList<Integer>();
		for (int i = 0; i < list.getModel().getSize(); i++) {
			numbers.add(((RemoteMatchInfo)list.getModel().getElementAt(i)).getNumber());
		}
		return numbers;
	}

	private static List<String> texts(JDialog dialog)
	{
		List<String> texts = new ArrayList<String>();
		for (JTextField field : find(dialog, JTextField.class)) {
			texts.add(field.getText());
		}
		return texts;
	}

	private static <T> List<T> find(Component root, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		// Depth first, with the root before its children, so indexes such as get(1) follow the
		// component order.
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Container) {
			for (Component child : ((Container)root).getComponents()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	private static AbstractButton button(Container root, String text)
	{
		for (AbstractButton button : find(root, AbstractButton.class)) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		return null;
	}

	private static JMenuItem item(AnnouncerSR app, String text)
	{
		return item(app.getJMenuBar(), text);
	}

	private static JMenuItem item(MenuElement menu, String text)
	{
		// Searches menus depth first, and the first item with the text wins.
		for (MenuElement element : menu.getSubElements()) {
			if ((element instanceof JMenuItem) && (text.equals(((JMenuItem)element).getText()))) {
				return (JMenuItem)element;
			}
			JMenuItem found = item(element, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static JMenuItem windowsMenuItem(String text)
	{
		for (Window window : Window.getWindows()) {
			for (JMenuItem option : find(window, JMenuItem.class)) {
				// Only showing windows count, so a popup menu's items are found while the menu is
				// open.
				if (window.isShowing() && text.equals(option.getText())) {
					return option;
				}
			}
		}
		return null;
	}

	private static void click(AbstractButton button)
		throws Exception
	{
		// click waits for doClick to finish. clickLater, below, returns at once and suits clicks
		// that open a dialog the test must then handle.
		onEdt(() -> { button.doClick(); return null; });
	}

	private static void clickLater(AbstractButton button)
	{
		SwingUtilities.invokeLater(button::doClick);
	}

	private static JDialog waitForDialog(String title)
		throws Exception
	{
		JDialog[] found = new JDialog[1];
		waitFor(() -> {
			for (Window window : Window.getWindows()) {
				// If several showing dialogs share the title, the last one found is returned.
				if ((window instanceof JDialog) && (window.isShowing()) && (title.equals(((JDialog)window).getTitle()))) {
					found[0] = (JDialog)window;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static String message(String title)
		throws Exception
	{
		JOptionPane pane = find(waitForDialog(title), JOptionPane.class).get(0);
		// Setting the pane's value closes its dialog, as pressing OK would.
		onEdt(() -> { pane.setValue(JOptionPane.OK_OPTION); return null; });
		return pane.getMessage().toString();
	}

	private static void waitFor(Callable<Boolean> condition)
		throws Exception
	{
		// 100 tries, 100 ms apart, allow about ten seconds before failing. Each check runs on the
		// event thread.
		for (int i = 0; i < 100; i++) {
			if (onEdt(condition)) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	private static <T> T onEdt(Callable<T> work)
		throws Exception
	{
		FutureTask<T> task = new FutureTask<T>(work);
		SwingUtilities.invokeAndWait(task);
		// get returns the result, or rethrows any failure wrapped in an ExecutionException.
		return task.get();
	}
}
