package app.account;

import java.io.Serializable;

/**
 * A payment option (server "payments": id, name, template, rate, round, confirm_button, disabled;
 * deposit terms add min and max, 0 max meaning no upper limit). The id is the code sent as
 * "payment".
 */
public class PaymentMethod implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id = "";
    private String name = "";
    private String template = "";
    private int rate;
    private int round;
    private boolean confirmButton = true;
    private boolean enabled = true;
    private long min;
    private long max;

    public String getId() { return id; }
    public String getCode() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setTemplate(String template) { this.template = template; }
    public void setRate(int rate) { this.rate = rate; }
    public void setRound(int round) { this.round = round; }
    public void setConfirmButton(boolean confirmButton) { this.confirmButton = confirmButton; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public long getMin() { return min; }
    public void setMin(long min) { this.min = min; }
    public long getMax() { return max; }
    public void setMax(long max) { this.max = max; }
}
