/*
 * Starts ExampleApp on the FX thread with the test's own property service and a user already
 * logged in. It then checks the services start registers, the window it shows and the process-wide
 * state it changes. The shared state it touches (service registry, default uncaught exception
 * handler and login context) is read before start and restored or cleared at the end.
 */
package com.oe.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.oe.common.Const;
import com.oe.common.FxTestSupport;
import com.oe.common.TestEnvironment;
import com.oe.common.framework.workspace.DefaultWorkspaceController;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.model.LoginContext;
import com.oe.common.reports.DefaultReportService;
import com.oe.common.reports.IReportGenerator;
import com.oe.common.reports.IReportService;
import com.oe.common.services.IAppControlService;
import com.oe.common.services.IConstService;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.ServiceUtil;

import java.util.List;

import javafx.scene.control.MenuBar;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The example's start against the backend stand-in, with a user the test logged in itself.
 */
public class ExampleAppTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	@SuppressWarnings("unchecked")
	public void startRegistersServicesAndShowsTheHomeView() throws Exception {
		IPropertyService settings = TestEnvironment.settings(tmp.getRoot(), TestEnvironment.backend().getPort());
		TestEnvironment.login("alice@example.com", "alice-pass-1");
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// List.of rejects null, so all three services must already be registered before start for
		// this snapshot to succeed.
		List<Object> servicesBefore = services();

		Stage stage = FxTestSupport.onFx(() -> {
			Stage s = new Stage();
			// Overriding createSettings makes start use the test's property service, which the
			// assertSame further down confirms.
			new ExampleApp() {
				@Override
				protected IPropertyService createSettings() {
					return settings;
				}
			}.start(s);
			return s;
		});

		// start registered new ones
		List<Object> services = services();
		// Each of the three services must be a new object at its index, which shows start
		// registered fresh ones instead of keeping the old ones.
		for (int i = 0; i < services.size(); i++) {
			assertNotSame(servicesBefore.get(i), services.get(i));
		}
		assertTrue(services.get(0) instanceof DefaultReportService && services.get(1) instanceof ExampleReportGenerator
			&& services.get(2) instanceof ExampleAppControlService);
		assertSame(settings, ServiceUtil.get(IPropertyService.class));
		assertTrue(ServiceUtil.get(IConstService.class) instanceof ExampleConstService);
		assertTrue(stage.isShowing());
		BorderPane root = (BorderPane) stage.getScene().getRoot();
		assertTrue(root.getTop() instanceof MenuBar);
		WorkspaceManager<String> wsm = (WorkspaceManager<String>) root.getCenter();
		// The home screen must be on top of the workspace stack, and its first child node carries
		// the id "home".
		assertEquals(Const.SCREEN_HOME, wsm.peekKey());
		assertEquals("home", wsm.getChildren().get(0).getId());
		assertTrue(wsm.getController(Const.SCREEN_HOME) instanceof DefaultWorkspaceController);
		// start installs its own default uncaught exception handler; the old one is put back below
		// so later tests run with it.
		assertNotSame(before, Thread.getDefaultUncaughtExceptionHandler());

		FxTestSupport.runFx(stage::hide);
		Thread.setDefaultUncaughtExceptionHandler(before);
		LoginContext.inst().clear();
	}

	private static List<Object> services() {
		return List.of(ServiceUtil.get(IReportService.class), ServiceUtil.get(IReportGenerator.class),
			ServiceUtil.get(IAppControlService.class));
	}
}
