package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.brivavan.mobile.android.mediaconsole.OmcApplication;
import com.brivavan.mobile.android.mediaconsole.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyPairGenerator;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = OmcApplication.class)
public class AcsmHelperTest {
    private static final String BOOK = "3f6c1d2a-8b4e-4c71-9e2a-5d0b7a61c007";

    private StubServer server;
    private Context context;
    private MediaDatabase db;
    private String mediaFolder;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        context = RuntimeEnvironment.getApplication();
        AppSettings.setServerUrl(context, server.baseUrl());
        db = new MediaDatabase(context);
        mediaFolder = new File(context.getFilesDir(), "media").getPath();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Object fulfil(AccountCredentials account) throws Exception {
        InputStream input = new URL(server.baseUrl() + "/library/riverside/borrow/" + BOOK + ".acsm").openStream();
        String acsm = LicenseDates.prepareAcsm(context, new Scanner(input, "UTF-8").useDelimiter("\\A").next());
        input.close();
        try {
            AcsmHelper.parseAcsmMedia(context, DeviceUtil.getDeviceXml(context, true), "device-1", account, acsm, db, mediaFolder, mediaFolder);
            fail("fulfilled without a licence");
        } catch (Exception e) {
            assertEquals("", db.getMediaPath("urn:uuid:" + BOOK));
            return e;
        }
        return null;
    }

    private static AccountCredentials account() throws Exception {
        AccountCredentials account = new AccountCredentials();
        account.user = "urn:uuid:reader";
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        account.privateKey = generator.generateKeyPair().getPrivate();
        return account;
    }

    @Test
    public void fulfilmentEndsInLicenceServerRefusal() throws Exception {
        AdeptException e = (AdeptException) fulfil(account());
        assertEquals(403, e.errorCode);
        assertTrue(e.getMessage(), e.getMessage().contains("E_AUTH_FAIL") && e.getMessage().contains("/adept/Fulfill"));
    }

    @Test
    public void loanReturnEndsInLicenceServerRefusal() throws Exception {
        String loan = String.format("<operatorURL>%s/adept</operatorURL><loan>L1</loan><permissions><display><until>2030-01-01T00:00:00Z</until></display></permissions>", server.baseUrl());
        try {
            LicenseValidator.returnLoan(context, account(), loan);
            fail("returned to a refusing server");
        } catch (AdeptException e) {
            assertEquals(403, e.errorCode);
            assertTrue(e.getMessage(), e.getMessage().contains("/adept/LoanReturn"));
        }
    }

    @Test
    public void withoutActivationNothingIsFulfilled() throws Exception {
        Exception e = (Exception) fulfil(null);
        assertEquals(context.getString(R.string.err_selected_devicea_exception), e.getMessage());
    }

    @Test
    public void activationEndsInActivationServerRefusal() throws Exception {
        try {
            NonceGenerator.activate(context, "reader@example.org", "reading", AppSettings.getClientId(context).toString(), null, false);
            fail("activated by a refusing server");
        } catch (AdeptException e) {
            assertEquals(2001, e.errorCode);
        }
        assertNull(AppSettings.getAdobeUuid(context));
        assertNull(ActivationStore.loadCredentials(context));
    }
}
