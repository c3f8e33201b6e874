/*
 * Task states, each with the lower-case string stored and sent for it.
 */
package kd.ai.aicc.core;

/**
 * 任务状态
 */
public enum TaskStatusEnum {
    /** 创建状态 */
    CREATE("create"),
    /** 运行 */
    RUNNING("running"),
    /** 失败状态 */
    FAILED("failed"),
    /** 成功结束状态 */
    SUCCESS("success"),
    /** 超时 */
    TIMEOUT("timeout"),
    /** 已经停止 */
    STOPPED("stopped");

    private final String value;

    TaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for null or unknown text instead of throwing; matching is case-sensitive.
     */
    public static TaskStatusEnum parse(String value) {
        for (TaskStatusEnum statusEnum : TaskStatusEnum.values()) {
            if (statusEnum.getValue().equals(value)) {
                return statusEnum;
            }
        }
        return null;
    }
}
