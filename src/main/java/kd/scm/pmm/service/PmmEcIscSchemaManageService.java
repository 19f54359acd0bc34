/*
 * ServiceFactory returns PmmEcIscSchemaManageServiceImpl under this simple name.
 */
package kd.scm.pmm.service;

/**
 * 电商平台集成方案管理服务
 */
public interface PmmEcIscSchemaManageService {

    void updateEcIscSchema(String filePath);

    void updateEcIscSchemaNotOverride(String filePath);
}
