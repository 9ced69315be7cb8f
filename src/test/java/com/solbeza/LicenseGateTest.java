/*
 * Drives the licence gate, the activation and renewal dialogs, the main window's notice and update
 * features and the PIN check against a licence server process started from the stubs folder on a
 * loopback port. Setup writes fixture files into a temporary folder that the server receives as
 * its argument. It then launches the server, waits for its first log line and points the
 * rex.license.url property at the address printed there; teardown clears the property and stops
 * the process. Each gate test runs Main.licenseGate on a pool thread, finds its dialog among the
 * showing windows, works its fields and buttons, and checks both the dialog text and the request
 * lines the server appended to its log. The server, its log and the stored licence are shared by
 * all tests, so tests that store a licence forget it in finally blocks.
 */
package com.solbeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence gate, the licence screens and the update centre against the stand-in server of
 * stubs/, started from its source on a free loopback port. The stand-in refuses every licence.
 */
@Timeout(180)
class LicenseGateTest {
    /**
     * Passed to the server as its only argument; the update test deletes the newer installer from
     * it partway through.
     */
    @TempDir
    static Path folder;
    /**
     * Kept apart from folder so that the server's log file is not one of the files the server is
     * given.
     */
    @TempDir
    static Path logs;
    /**
     * Destroyed in stopStandIn once every test has run.
     */
    private static Process stub;
    /** The stand-in prints its address, then one line a request. */
    private static Path stubLog;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Swing components read UI defaults when they are built, so fonts, theme and dialog
        // defaults are installed before any dialog under test exists.
        FontManager.applyUiFontDefaults();
        GlassStyle.installTheme();
        DialogStyler.applyUiDefaults();
        Files.write(folder.resolve("sales-persons.txt"), List.of("Anna Berg", "John Miles", "Hannah Cole", "Maria Lopez", "Marcus Brennan"));
        Files.write(folder.resolve("REX-Protection-4.9.0.0.exe"), new byte[]{1, 2, 3});
        Files.write(folder.resolve("REX-Protection-5.2.0.0.exe"), new byte[]{4, 5, 6, 7});
        Files.writeString(folder.resolve("Welcome.txt"), "A notice");
        stubLog = logs.resolve("stand-in.log");
        // Runs the server's single source file with the java launcher of the running JDK, found
        // under the basedir property or the working directory. Error output is merged into the
        // log, so a failed start also leaves the log non-empty.
        stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                Path.of(System.getProperty("basedir", "."), "stubs", "LicenseServerStub.java").toString(), folder.toString())
                .redirectErrorStream(true).redirectOutput(stubLog.toFile()).start();
        // The server writes the log on its own, so each poll rereads the file until its first
        // line, the address, appears.
        TestSupport.waitFor(() -> !stubLog().isEmpty(), "the stand-in to start");
        String address = stubLog().get(0);
        System.setProperty("rex.license.url", address.substring(address.indexOf("http://")));
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        // Clearing the property before stopping the process means nothing later in the run reaches
        // a server that is going away; the wait for exit is bounded at ten seconds.
        System.clearProperty("rex.license.url");
        stub.destroy();
        stub.waitFor(10, TimeUnit.SECONDS);
    }

    /** The showing dialog with this title or text; other tests may leave dialogs of their own open. */
    private static JDialog dialog(String marker) throws Exception {
        // A one-element array lets the lambda hand back its match. Each poll rescans every window
        // and keeps the last matching dialog it meets.
        JDialog[] found = {null};
        TestSupport.waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog d && d.isShowing()
                        && (marker.equals(d.getTitle()) || TestSupport.text(d).contains(marker))) found[0] = d;
            }
            return found[0] != null;
        }, marker);
        return found[0];
    }

    /**
     * Fields are told apart by their tooltip text. If no field has that tooltip, the test fails
     * with an AssertionError naming the tooltip.
     */
    private static JTextField field(JDialog dialog, String tooltip) {
        for (JTextField field : TestSupport.find(dialog, JTextField.class)) {
            if (tooltip.equals(field.getToolTipText())) return field;
        }
        throw new AssertionError("No field " + tooltip);
    }

    /**
     * Rereads the whole file on each call, because the server appends one line per request while
     * the tests run. The IOException is rethrown unchecked so the helper can be used inside
     * waitFor lambdas.
     */
    private static List<String> stubLog() {
        try {
            return Files.readAllLines(stubLog);
        } catch (java.io.IOException exception) {
            throw new java.io.UncheckedIOException(exception);
        }
    }

    /**
     * Matches by prefix, so a request given as "POST /api/v1/licenses/validate" matches whatever
     * status follows it.
     */
    private static boolean logged(String request) {
        return stubLog().stream().anyMatch(line -> line.startsWith(request));
    }

    /**
     * Counts only trial and licence requests. A count taken before a click and again after it
     * shows whether the click sent anything.
     */
    private static long licenceRequests() {
        return stubLog().stream().filter(line -> line.contains("/licenses/") || line.contains("/trial/")).count();
    }

    private static void storePreviousLicense(String expiresAt) {
        // Stores an activation with licence id 7 and the given expiry, plus customer details, so
        // the next gate run takes the stored-licence path and opens renewal instead of setup.
        LicenseClient.storeActivation(new LicenseClient.LicenseResponse(200, "", "",
                "{\"license_id\":7,\"expires_at\":\"" + expiresAt + "\"}"), "paid");
        LicenseClient.storeCustomerCompany("Ann Example", "ann@example.org", "555 0100", "", "");
    }

    @Test
    void activationSetupIsRefusedAndTheGateStaysShut() throws Exception {
        // licenseGate blocks until its dialog closes, so it runs on a pool thread while the test
        // drives the dialog. Its Boolean result is false when the gate stays shut.
        CompletableFuture<Boolean> gate = CompletableFuture.supplyAsync(Main::licenseGate);
        JDialog setup = dialog("REX Protection — Activation Setup");
        TestSupport.onEdt(() -> {
            // Empties the three required fields whatever they hold, so the required-field check is
            // reached.
            for (String tip : new String[]{"Enter your full name", "Enter your email address", "Enter phone number"}) field(setup, tip).setText("");
            return null;
        });
        // The empty-field refusal must happen before any network use: the request count taken here
        // must still be the same 300 ms after the click.
        long requests = licenceRequests();
        TestSupport.click(setup, "Activate REX Protection");
        assertTrue(TestSupport.text(setup).contains("Please complete all required fields."));
        Thread.sleep(300);
        assertEquals(requests, licenceRequests());

        TestSupport.onEdt(() -> {
            field(setup, "Enter your full name").setText("Ann Example");
            field(setup, "Enter your email address").setText("ann@example.org");
            field(setup, "Enter phone number").setText("555 0100");
            field(setup, "Sales person name (optional)").setText("ann");
            // Choosing the trial with no key entered makes Activate register a trial, so the first
            // request logged is the trial registration.
            TestSupport.button(setup, "I want to use the 15-day Free Trial").doClick();
            TestSupport.button(setup, "Activate REX Protection").doClick();
            return null;
        });
        AbstractButton activate = TestSupport.button(setup, "Activate REX Protection");
        // Activate is disabled while its request runs. Waiting for it to be enabled again with the
        // refusal text shows that the request has finished.
        TestSupport.waitFor(() -> activate.isEnabled() && TestSupport.text(setup).contains("refuses every licence request"), "the trial refusal");
        assertTrue(logged("POST /api/v1/trial/register -> 403"));

        TestSupport.onEdt(() -> {
            // With a key entered, the same button sends a licence activation, which the server
            // also refuses with 403.
            field(setup, "Enter a purchased License Key, or leave blank and select the 15-day Free Trial.").setText("ABCD-1234-EFGH-5678");
            activate.doClick();
            return null;
        });
        TestSupport.waitFor(() -> logged("POST /api/v1/licenses/activate -> 403") && activate.isEnabled(), "the key refusal");
        assertTrue(TestSupport.text(setup).contains("This is a stand-in licence server: it refuses every licence request."));
        // A refused activation leaves the client unactivated.
        assertFalse(LicenseClient.isActivated());

        // Closing with × ends the gate, and its result is false.
        TestSupport.click(setup, "×");
        assertFalse(gate.get(30, TimeUnit.SECONDS));
    }

    /** The showing sales person suggestions. */
    private static List<JMenuItem> suggestions() {
        // Searches every window, not just the setup dialog, because a popup may sit in a window of
        // its own. Only items that are showing are kept.
        List<JMenuItem> items = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            for (JMenuItem item : TestSupport.find(window, JMenuItem.class)) if (item.isShowing()) items.add(item);
        }
        return items;
    }

    @Test
    void typedSalesPersonSuggestionsStayUntilOneIsChosen() throws Exception {
        CompletableFuture<Boolean> gate = CompletableFuture.supplyAsync(Main::licenseGate);
        JDialog setup = dialog("REX Protection — Activation Setup");
        JTextField sales = field(setup, "Sales person name (optional)");
        // Robot key events go to the focus owner, so the field must hold focus before the letters
        // M and A are typed.
        TestSupport.onEdt(() -> sales.requestFocusInWindow());
        TestSupport.waitFor(sales::isFocusOwner, "the sales person field to take the focus");
        Robot robot = new Robot();
        for (int key : new int[]{KeyEvent.VK_M, KeyEvent.VK_A}) {
            robot.keyPress(key);
            robot.keyRelease(key);
        }
        // Two of the five names written in setup begin with those letters.
        TestSupport.waitFor(() -> suggestions().size() == 2, "the sales person suggestions");
        // The extra wait checks that the popup stays open rather than closing after a delay. The
        // items are then read on the EDT.
        Thread.sleep(600);
        List<JMenuItem> items = TestSupport.onEdt(LicenseGateTest::suggestions);
        assertEquals(List.of("Maria Lopez", "Marcus Brennan"), items.stream().map(JMenuItem::getText).toList());
        TestSupport.onEdt(() -> {
            // Choosing the second suggestion must write its full text into the field.
            items.get(1).doClick();
            return null;
        });
        assertEquals("Marcus Brennan", TestSupport.onEdt(sales::getText));

        TestSupport.click(setup, "×");
        assertFalse(gate.get(30, TimeUnit.SECONDS));
    }

    @Test
    void supportWithoutBrowserShowsItsMessageInFrontOfActivationSetup() throws Exception {
        // Runs only where the desktop cannot browse; elsewhere Support would open a real browser
        // instead of showing the error message.
        assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
        CompletableFuture<Boolean> gate = CompletableFuture.supplyAsync(Main::licenseGate);
        JDialog setup = dialog("REX Protection — Activation Setup");
        // invokeLater rather than onEdt: the message dialog is modal, so a blocking click would
        // not return until it closed.
        SwingUtilities.invokeLater(TestSupport.button(setup, "Support")::doClick);
        JDialog message = dialog("Could not open Rex Support Page: The default browser cannot be opened on this system.");
        // The message must be owned by the setup dialog so it shows in front of it, and the setup
        // dialog must still be showing after OK.
        assertEquals(setup, message.getOwner());
        TestSupport.click(message, "OK");
        assertTrue(TestSupport.onEdt(setup::isShowing));

        TestSupport.click(setup, "×");
        assertFalse(gate.get(30, TimeUnit.SECONDS));
    }

    @Test
    void storedLicenseEndsAtRenewalUnlessTheServerAcceptsIt() throws Exception {
        try {
            // An expiry that has passed opens the renewal before any request.
            storePreviousLicense("2000-01-01");
            CompletableFuture<Boolean> gate = CompletableFuture.supplyAsync(Main::licenseGate);
            JDialog renewal = dialog("REX Protection — License Renewal");
            assertTrue(TestSupport.text(renewal).contains("YOUR REX LICENSE HAS EXPIRED"));
            assertTrue(TestSupport.text(renewal).contains("Expired on 2000-01-01"));
            TestSupport.click(renewal, "EXIT");
            assertFalse(gate.get(30, TimeUnit.SECONDS));
            assertFalse(logged("POST /api/v1/licenses/validate"));

            // The server refuses validation: rejected, so the renewal shows the expired wording
            // with the server's message; a new key and a retry are refused too.
            storePreviousLicense("2999-01-01");
            // A direct validation must come back rejected even though the stored expiry lies far
            // in the future.
            assertTrue(LicenseClient.isLicenseRejected(LicenseClient.validateLicense()));
            gate = CompletableFuture.supplyAsync(Main::licenseGate);
            JDialog refused = dialog("REX Protection — License Renewal");
            assertTrue(TestSupport.text(refused).contains("YOUR REX LICENSE HAS EXPIRED"));
            assertTrue(TestSupport.text(refused).contains("refuses every licence request"));
            // An empty key is refused in the dialog with a prompt.
            TestSupport.click(refused, "ACTIVATE LICENSE");
            assertTrue(TestSupport.text(refused).contains("Enter your purchased License Key first."));
            TestSupport.onEdt(() -> {
                field(refused, "Enter your purchased REX License Key").setText("ABCD-1234-EFGH-5678");
                TestSupport.button(refused, "ACTIVATE LICENSE").doClick();
                return null;
            });
            // While verifying, the button shows this label. The reference is kept so the test can
            // wait for the button to be enabled again.
            AbstractButton activate = TestSupport.button(refused, "VERIFYING LICENSE…");
            // The added newlines require the server's message to be a whole line of the dialog
            // text, not part of a longer line.
            TestSupport.waitFor(() -> activate.isEnabled() && ("\n" + TestSupport.text(refused))
                    .contains("\nThis is a stand-in licence server: it refuses every licence request.\n"), "the renewal refusal");
            TestSupport.click(refused, "↻  RETRY VALIDATION");
            // Retry shows CHECKING… while it runs; the wait ends when the label is back and the
            // button is enabled.
            AbstractButton retry = TestSupport.button(refused, "CHECKING…");
            TestSupport.waitFor(() -> retry.isEnabled() && "↻  RETRY VALIDATION".equals(retry.getText()), "the validation refusal");
            TestSupport.click(refused, "EXIT");
            assertFalse(gate.get(30, TimeUnit.SECONDS));

            // No answer from the server: the renewal in its unavailable wording.
            String standIn = System.getProperty("rex.license.url");
            int closedPort;
            // Binding port 0 and then closing the socket gives a free port with nothing listening,
            // so every request to it fails to connect.
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            System.setProperty("rex.license.url", "http://127.0.0.1:" + closedPort + "/api/v1");
            try {
                gate = CompletableFuture.supplyAsync(Main::licenseGate);
                JDialog unavailable = dialog("REX Protection — License Renewal");
                assertTrue(TestSupport.text(unavailable).contains("VERIFY YOUR REX LICENSE"));
                TestSupport.click(unavailable, "EXIT");
                assertFalse(gate.get(30, TimeUnit.SECONDS));
            } finally {
                // Puts back the server URL for the steps and tests that follow.
                System.setProperty("rex.license.url", standIn);
            }
        } finally {
            // Removes the stored licence whichever step failed, so later gate runs open setup
            // again.
            LicenseClient.forgetLicense();
        }
    }

    @Test
    void mainWindowOffersTheStandInsNewerInstaller() throws Exception {
        // Opens the main window directly, without the gate, on the EDT as Swing requires.
        TestSupport.onEdt(() -> {
            Main.openMainWindow(false);
            return null;
        });
        JFrame frame = Main.getMainFrame();
        // The bell is matched by either tooltip, because its tooltip changes once a notice or
        // update is known.
        AbstractButton bell = TestSupport.onEdt(() -> TestSupport.find(frame, AbstractButton.class).stream()
                .filter(button -> "Notifications".equals(button.getToolTipText()) || "New REX update or notice available".equals(button.getToolTipText()))
                .findFirst().orElseThrow());
        // The stand-in publishes a notice and a newer installer, so the badge lights.
        TestSupport.waitFor(() -> "•".equals(bell.getText()), "the notification badge");
        // invokeLater because the notice dialog blocks. The dialog is found by the notice file's
        // name.
        SwingUtilities.invokeLater(bell::doClick);
        TestSupport.click(dialog("Welcome.txt"), "Close");

        SwingUtilities.invokeLater(TestSupport.button(frame, "Check for updates")::doClick);
        TestSupport.click(dialog("Available version: 5.2.0.0"), "Later");
        // With only an older installer left, nothing is offered.
        Files.delete(folder.resolve("REX-Protection-5.2.0.0.exe"));
        SwingUtilities.invokeLater(TestSupport.button(frame, "Check for updates")::doClick);
        TestSupport.click(dialog("You are using the latest version."), "OK");

        assertTrue(TestSupport.onEdt(() -> TestSupport.button(frame, "Support").isShowing()));
        // The status label opens the licence details while a licence is stored.
        storePreviousLicense("2999-01-01");
        try {
            // Takes the first label that has a mouse listener and a hand cursor, the marks of a
            // clickable label.
            JLabel status = TestSupport.onEdt(() -> TestSupport.find(frame, JLabel.class).stream()
                    .filter(label -> label.getMouseListeners().length > 0 && label.getCursor().getType() == Cursor.HAND_CURSOR)
                    .findFirst().orElseThrow());
            // A synthetic MOUSE_CLICKED with click count 1 at (1,1) reaches the label's listeners
            // without a Robot. It is queued with invokeLater because the details dialog it opens
            // blocks.
            SwingUtilities.invokeLater(() -> status.dispatchEvent(new MouseEvent(status, MouseEvent.MOUSE_CLICKED,
                    System.currentTimeMillis(), 0, 1, 1, 1, false)));
            TestSupport.click(dialog("LICENSE INFORMATION"), "CLOSE");
        } finally {
            LicenseClient.forgetLicense();
        }
    }

    @Test
    void loginTakesTheRightPinOnly() {
        // verifyPin takes a char array. One PIN is accepted and the same digits reversed are
        // rejected.
        assertTrue(LoginScreen.verifyPin("1234".toCharArray()));
        assertFalse(LoginScreen.verifyPin("4321".toCharArray()));
    }
}
