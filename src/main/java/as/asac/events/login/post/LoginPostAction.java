/*
 * Logs each successful portal sign-in at info level, as a lifecycle action the portal runs after
 * login. It takes the signed-in user from the request and reloads that user's record by id. It
 * then writes the id, screen name and email address, and adds the site's group friendly URL when
 * the request carries a virtual-host layout set.
 */
package as.asac.events.login.post;

import com.liferay.portal.kernel.events.ActionException;
import com.liferay.portal.kernel.events.LifecycleAction;
import com.liferay.portal.kernel.events.LifecycleEvent;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;

import javax.servlet.http.HttpServletRequest;

import org.osgi.service.component.annotations.Component;

/**
 * The key property attaches this action to the post-login event list, and immediate activation
 * creates the component as soon as its bundle starts.
 */
@Component(
        immediate = true,
        property = { "key=login.events.post" },
		service = LifecycleAction.class
)
public class LoginPostAction implements LifecycleAction {

	private Log _log =
			LogFactoryUtil.getLog(LoginPostAction.class);

    public void processLifecycleEvent(LifecycleEvent lifecycleEvent) throws ActionException {
        long userId = 0;
        HttpServletRequest request = lifecycleEvent.getRequest();
        // A PortalException from the user lookups is logged and swallowed rather than rethrown as
        // ActionException, so such a failure does not stop the login.
        try {
            userId = PortalUtil.getUser(request).getUserId();
            // Validator treats a zero id as absent, so a zero id logs nothing.
            if(Validator.isNotNull(userId)){
                User user = UserLocalServiceUtil.fetchUser(userId);
                if(Validator.isNotNull(user)){
                    // get LayoutSet from request
                    LayoutSet layoutSet = (LayoutSet)request.getAttribute("VIRTUAL_HOST_LAYOUT_SET");
                    // if valid print site and user login
                    if(Validator.isNotNull(layoutSet)){
                        // These are the same fields as the fallback line, plus the friendly URL of
                        // the layout set's group, which tells sites apart in the log.
                        _log.info("Login (" + layoutSet.getGroup().getFriendlyURL() + "): {userId: " + userId + ", screeName: " + user.getScreenName() + ", email: " + user.getEmailAddress() + "}");
                    }
                    else{
                        _log.info("Login: {userId: " + userId + ", screeName: " + user.getScreenName() + ", email: " + user.getEmailAddress() + "}");
                    }

                }
            }
        } catch (PortalException e) {
            _log.error(e);
        }
    }

}
