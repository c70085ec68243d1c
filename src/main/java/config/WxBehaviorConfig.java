package config;

/**
 * Where the behaviour log goes: the SLS endpoint, project and logstore, and the topic and tag its
 * logs carry (both may be empty). WxBehaviorManager.initForUser gives the user id as the topic.
 */
public class WxBehaviorConfig {
    private final String endpoint;
    private final String project;
    private final String topic;
    private final String logstore;
    private final String tag;

    public WxBehaviorConfig(String endpoint, String project, String topic, String logstore, String tag) {
        this.endpoint = endpoint;
        this.project = project;
        this.topic = topic;
        this.logstore = logstore;
        this.tag = tag;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getProject() {
        return project;
    }

    public String getTopic() {
        return topic;
    }

    public String getLogstore() {
        return logstore;
    }

    public String getTag() {
        return tag;
    }
}
