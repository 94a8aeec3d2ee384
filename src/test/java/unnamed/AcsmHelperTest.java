/*
 * Checks that fulfilling a borrowed title's .acsm fails in both ways the test server allows. With
 * an account, the licence server's refusal comes back as an AdeptException carrying status 403 and
 * the server's error code. With no account, the result is the device-selection error message from
 * resources. The helper fulfil downloads and prepares the .acsm, runs the parser, and insists that
 * the parser throws and that no media path is recorded. A second test starts activation with a
 * session through the bound service and expects an error broadcast with code 2001 and no stored
 * ids or credentials.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brivavan.mobile.android.mediaconsole.R;
import com.brivavan.mobile.android.mediaconsole.TestApp;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyPairGenerator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AcsmHelperTest {
    /**
     * The same id is used in the download URL and, prefixed with "urn:uuid:", as the key whose
     * media path must stay empty.
     */
    private static final String BOOK = "3f6c1d2a-8b4e-4c71-9e2a-5d0b7a61c007";

    private StubServer server;
    private Context context;
    private MediaDatabase db;

    @Before
    public void setUp() throws Exception {
        // A server is started before each test and handed back to TestApp.stop in tearDown; every
        // URL in these tests is built from its baseUrl.
        server = TestApp.start();
        context = RuntimeEnvironment.getApplication();
        db = new MediaDatabase(context);
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stop(server);
    }

    /** Fulfils the stand-in's .acsm as OmcService.fulfillAcsm does; it must fail. */
    private Exception fulfil(AccountCredentials account) throws Exception {
        String acsm;
        // The whole .acsm is read and decoded as UTF-8 before LicenseDates.prepareAcsm gets it;
        // try-with-resources closes the stream even when reading fails.
        try (InputStream input = new URL(server.baseUrl() + "/library/riverside/borrow/" + BOOK + ".acsm").openStream()) {
            acsm = LicenseDates.prepareAcsm(context, new String(input.readAllBytes(), "UTF-8"));
        }
        // One folder path is passed for both folder arguments of parseAcsmMedia.
        String mediaFolder = new File(context.getFilesDir(), "media").getPath();
        try {
            AcsmHelper.parseAcsmMedia(context, DeviceUtil.getDeviceXml(context, true), "device-1", account, acsm, db, mediaFolder, mediaFolder);
        } catch (Exception e) {
            // Inside the catch, an empty media path for the urn:uuid key shows the failed
            // fulfilment recorded no path for the book.
            assertEquals("", db.getMediaPath("urn:uuid:" + BOOK));
            return e;
        }
        // Reached only when parseAcsmMedia returns normally, which counts as a failure here.
        throw new AssertionError("fulfilled without a licence");
    }

    @Test
    public void fulfilmentEndsInLicenceServerRefusalAndWithoutActivationIsNotTried() throws Exception {
        AccountCredentials account = new AccountCredentials();
        account.user = "urn:uuid:reader";
        // A fresh 1024-bit RSA key gives the account a private key, so fulfilment gets as far as
        // the licence server's answer.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        account.privateKey = generator.generateKeyPair().getPrivate();
        // If parseAcsmMedia throws anything other than AdeptException, this cast throws
        // ClassCastException and the test fails.
        AdeptException refused = (AdeptException) fulfil(account);
        assertEquals(403, refused.errorCode);
        // The message doubles as the assertion text, so a mismatch prints it; it must name both
        // the error code and the /adept/Fulfill path.
        assertTrue(refused.getMessage(), refused.getMessage().contains("E_AUTH_FAIL") && refused.getMessage().contains("/adept/Fulfill"));
        // an error answer whose data holds the code alone gives the code
        assertEquals("E_AUTH_FAIL", AcsmHelper.parseDataValue("<error><data>E_AUTH_FAIL</data></error>"));

        // With a null account, the exception's message must equal the
        // err_selected_devicea_exception string exactly.
        assertEquals(context.getString(R.string.err_selected_devicea_exception), fulfil(null).getMessage());
    }

    @Test
    public void activationAfterSignInEndsInActivationServerRefusal() throws Exception {
        // The listener is registered before activation starts, so an "OfsError" broadcast sent
        // during activation is captured.
        List<Intent> errors = TestApp.listen("OfsError");

        TestApp.bindService().activateWithSession("session-1", false);
        // Idling the main looper runs the work queued there, so the broadcast is in the list
        // before the assertions read it.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2001, errors.get(0).getIntExtra("code", 0));
        assertNull(AppSettings.getAdobeUuid(context));
        assertNull(ActivationStore.loadCredentials(context));
    }
}
