/*
 * Fills a filter grid control with the filterable columns of an entity. The form id is mapped to
 * its entity type, columns are built in compatible product mode, and columns that are null, lack a
 * fieldName or point at a picture field are removed. The remaining columns and the entity name are
 * then set on the grid. A blank form id or an entity that cannot be found leaves the grid with an
 * empty column list and no new entity number.
 */
package kd.imsc.imic.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.PictureProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.FilterGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

public class FilterGridUtil {

    private static final Log log = LogFactory.getLog(FilterGridUtil.class);

    private FilterGridUtil() {
    }

    /**
     * 设置过滤控件的过滤字段
     * @param entityNumber 实体编码
     * @param filterGrid 过滤控件
     */
    public static void setFilterControl(String entityNumber,
                                        FilterGrid filterGrid) {

        // A blank id clears the columns and stops before any metadata lookup.
        if(StringUtils.isBlank(entityNumber)) {
            filterGrid.setFilterColumns(new ArrayList<>());
            return;
        }

        // 获取实体类型对象
        MainEntityType entityType = getEntityTypeByFormId(entityNumber);
        // Null here covers both a missing form config and a failed type lookup, because
        // getEntityTypeByFormId logs those errors and returns null.
        if(entityType == null) {
            // 未查询到实体时，过滤字段置为空
            filterGrid.setFilterColumns(new ArrayList<>());
            return;
        }

        // 通过FilterFieldBuildOption，设置兼容标品模式
        FilterFieldBuildOption option = new FilterFieldBuildOption();
        option.setCompatibleProductMode(true);
        // Builds column descriptions as maps; the removal step reads each map's fieldName entry to
        // find its field.
        List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(entityType, option);

        // 根据字段类型，移除不合法字段
        removeInvalidFilterColumns(entityType, cols);
        filterGrid.setFilterColumns(cols);
        // Sets the resolved entity's name, not the given form id; the two differ when the form is
        // configured with another entity type id.
        filterGrid.setEntityNumber(entityType.getName());
    }

    /**
     * 获取实体类型对象，查询不到时返回null
     */
    public static MainEntityType getEntityTypeByFormId(String formId) {
        // The form id is first mapped to the entity type id in its form config, and that id is
        // then looked up in the entity metadata cache.
        MainEntityType entityType = null;
        // Errors of the form-config lookup and of entity-type resolution are logged and turned
        // into null.
        try {
            String realEntityId = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
            entityType = EntityMetadataCache.getDataEntityType(realEntityId);
        } catch (Exception e) {
            log.error(String.format("查询不到表单%s对应的实体", formId), e);
        }

        return entityType;
    }

    /**
     * 根据字段类型，移除不合法字段
     */
    private static void removeInvalidFilterColumns(MainEntityType entityType, List<Map<String, Object>> cols) {
        // 获取所有字段
        Map<String, IDataEntityProperty> fields = entityType.getAllFields();
        // 图片字段类型为PictureProp, 不支持过滤
        cols.removeIf(col -> col == null || col.get("fieldName") == null || fields.get(col.get("fieldName")) instanceof PictureProp);
    }
}
