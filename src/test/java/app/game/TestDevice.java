/*
 * Builds an emulator context with only a display and a font manager and hands it to DeviceFactory,
 * once; test setUp methods call it before creating fonts or images.
 */
package app.game;

import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/** Sets up MicroEmulator's default device without a window, so lcdui Font and Image work in tests. */
final class TestDevice {
	/**
	 * Set only after the device is installed, so a setUp that threw is tried again by the next
	 * caller; synchronized keeps two threads from installing twice.
	 */
	private static boolean ready;

	static synchronized void setUp() throws Exception {
		if (ready) {
			return;
		}
		EmulatorContext context = new EmulatorContext() {
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			// No window or input method exists here, so both getters return null.
			public DisplayComponent getDisplayComponent() {
				return null;
			}

			public InputMethod getDeviceInputMethod() {
				return null;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			// Device resources are looked up through this test class on the test classpath.
			public InputStream getResourceAsStream(String name) {
				return TestDevice.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		DeviceFactory.setDevice(DeviceImpl.create(context, TestDevice.class.getClassLoader(),
				DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
		ready = true;
	}
}
