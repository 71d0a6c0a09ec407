// Stand-in for the kd.bos platform: opens forms as the platform does (view, model, plug-ins, lifecycle events).
package kd.bos.stub;

import java.util.EventObject;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class Host {
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();
    private static final AtomicLong PAGES = new AtomicLong();

    /** Opens a form as a root page. */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    /** Opens a form; a child's custom params are JSON round-tripped as the platform's cached show parameter. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormMeta meta = FormMeta.get(parameter.getFormId());
        if (meta == null) {
            throw new IllegalArgumentException("no form metadata for " + parameter.getFormId());
        }
        if (parent != null) {
            Map<String, Object> params = JSON.parseObject(JSON.toJSONString(parameter.getCustomParams()));
            parameter.getCustomParams().clear();
            parameter.setCustomParams(params);
        }
        if (parameter.getPageId() == null) {
            parameter.setPageId(parameter.getFormId() + "_" + PAGES.incrementAndGet());
        }
        FormView view = new FormView(parameter, meta, parent);
        VIEWS.put(parameter.getPageId(), view);
        if (parent == null && parameter.getAppId() != null) {
            VIEWS.put(parameter.getAppId() + parameter.getPageId(), view);
        }
        for (String className : meta.plugins) {
            AbstractFormPlugin plugin = FormMeta.newInstance(className);
            plugin.setView(view);
            view.plugins.add(plugin);
        }
        view.roundTrip(() -> lifecycle(view, parameter));
        if (!view.isOpened()) {
            VIEWS.remove(parameter.getPageId());
            VIEWS.remove(parameter.getAppId() + parameter.getPageId());
        }
        return view;
    }

    private static void lifecycle(FormView view, FormShowParameter parameter) {
        EventObject event = new EventObject(view);
        view.fire(p -> p.registerListener(event));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(view);
        view.fire(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            view.cancelMessage = preOpen.getCancelMessage() == null ? "" : preOpen.getCancelMessage();
            return;
        }
        Object pk = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
        if (pk != null) {
            view.model.load(pk);
            if (parameter.getStatus() == OperationStatus.ADDNEW) {
                parameter.setStatus(OperationStatus.EDIT);
            }
        } else {
            view.model.createNewData();
            view.model.initializing = true;
            view.fire(p -> p.afterCreateNewData(event));
            view.model.initializing = false;
        }
        view.fire(p -> p.beforeBindData(event));
        view.fire(p -> p.afterBindData(event));
    }

    static FormView view(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }
}
