/*
 * Runs without the UI, inside the program: decimal and thousands formatting, font sizes stored as
 * one-byte codes under norm.fntsize, and how the network type is saved.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules under the profile's figures and the settings window's saved choices. */
@RunWith(PhoneRunner.class)
public class SettingsRulesTest {

    @Test
    public void moneyAndCountsAreFormattedWithTwoDecimalsAndThousandsSeparators() {
        assertEquals("0.29", TextUtil.formatDecimal(29 / 100d, 2));
        assertEquals("0.05", TextUtil.formatDecimal(5 / 100d, 2));
        assertEquals("0.00", TextUtil.formatDecimal(0, 2));
        // 1.999 gives 1.99, not 2.00, so formatDecimal cuts off extra digits instead of rounding.
        assertEquals("1.99", TextUtil.formatDecimal(1.999, 2));
        assertEquals("999", TextUtil.formatThousands(999));
        assertEquals("1,000", TextUtil.formatThousands(1000));
        assertEquals("123,456", TextUtil.formatThousands(123456));
    }

    @Test
    public void fontSizesAreSavedAsTheirCodesAndReadBack() {
        // Size 8 is stored as code 0, 16 as 2 and 0 as 1. Each size is read back through a fresh
        // NormalSettings after loadSettings, so the value comes from the store and not from the
        // object that set it.
        int[] sizes = {8, 16, 0};
        byte[] codes = {0, 2, 1};
        for (int i = 0; i < sizes.length; i++) {
            NormalSettings normal = new NormalSettings();
            normal.loadSettings();
            normal.setFontSize(sizes[i]);
            normal.saveSettings();
            assertArrayEquals(new byte[] {codes[i]}, ConfigBase.readSetting("norm.fntsize"));
            normal = new NormalSettings();
            normal.loadSettings();
            assertEquals(sizes[i], normal.getFontSize());
        }
    }

    @Test
    public void aNetworkTypeThePhoneCannotUseIsSavedAsAutomatic() {
        NetworkSettings network = new NetworkSettings();
        // Type 6 comes back as 0 once it is saved and loaded again.
        network.setNetType(6);
        network.saveSettings();
        network.loadSettings();
        assertEquals(0, network.netType);
    }
}
