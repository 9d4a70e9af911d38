package com.ralbetec.onclan;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAssetManager;
@RunWith(RobolectricTestRunner.class)
public class ClansDbgTmpTest {
	@Test
	public void dirs() throws Exception {
		ShadowAssetManager s = (ShadowAssetManager) Shadow.extract(RuntimeEnvironment.getApplication().getAssets());
		java.lang.reflect.Method m = ShadowAssetManager.class.getDeclaredMethod("getAllAssetDirs"); m.setAccessible(true);
		for (Object p : (java.util.Collection) m.invoke(s)) System.out.println("DIR " + p + " " + p.getClass() + " " + java.nio.file.Files.isDirectory((java.nio.file.Path) p) + " " + ((java.nio.file.Path) p).getFileSystem() + " " + java.nio.file.Files.exists(((java.nio.file.Path) p).resolve("fonts/Roboto-Regular.ttf")));
		for (Object p : (java.util.Collection) m.invoke(s)) { try { System.out.println("LIST " + java.nio.file.Files.list((java.nio.file.Path) p).count()); } catch (Exception e) { System.out.println("LISTERR " + e); } }
	}
}
