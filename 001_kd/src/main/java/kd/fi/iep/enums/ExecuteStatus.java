package kd.fi.iep.enums;

/**
 * Execution status of a scheme, of one of its steps or of one detail log row; the status code is
 * what the log entities store ("2" success, "3" fail).
 */
public enum ExecuteStatus {
    PROCESSING("1"), FINISH("2"), FAIL("3"), STOP("4");

    private final String status;

    ExecuteStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
