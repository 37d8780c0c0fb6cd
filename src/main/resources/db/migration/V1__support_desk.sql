-- The support desk's local store: settings, FAQ, tickets and their messages.

CREATE TYPE support_severity AS ENUM ('LOW', 'NORMAL', 'HIGH', 'BLOCKING');
CREATE TYPE support_priority AS ENUM ('LOW', 'NORMAL', 'URGENT', 'CRITICAL');
CREATE TYPE support_sync_state AS ENUM ('PENDING', 'SYNCED', 'FAILED');
CREATE TYPE support_author AS ENUM ('CLIENT', 'AGENT', 'SYSTEM');

CREATE TABLE app_support_setting (
    key         VARCHAR(120) PRIMARY KEY,
    value       TEXT,
    is_secret   BOOLEAN NOT NULL DEFAULT FALSE,
    updated_at  TIMESTAMPTZ NOT NULL DEFAULT now()
);

CREATE TABLE app_support_faq (
    faq_id         VARCHAR(64) NOT NULL,
    langue         VARCHAR(3) NOT NULL,
    category       VARCHAR(30) NOT NULL DEFAULT 'OTHER',
    question       TEXT NOT NULL,
    answer         TEXT NOT NULL,
    keywords       TEXT[] NOT NULL DEFAULT '{}',
    signal_tags    TEXT[] NOT NULL DEFAULT '{}',
    helpful_count  INTEGER NOT NULL DEFAULT 0,
    updated_at     TIMESTAMPTZ,
    synced_at      TIMESTAMPTZ,
    PRIMARY KEY (langue, faq_id)
);

CREATE TABLE app_support_ticket (
    local_id              BIGSERIAL PRIMARY KEY,
    client_ref            VARCHAR(64) NOT NULL UNIQUE,
    remote_id             VARCHAR(128) UNIQUE,
    ticket_number         VARCHAR(64),
    subject               VARCHAR(300),
    body                  TEXT NOT NULL DEFAULT '',
    category              VARCHAR(30) NOT NULL DEFAULT 'OTHER',
    severity              support_severity,
    priority              support_priority NOT NULL DEFAULT 'NORMAL',
    status                VARCHAR(30) NOT NULL DEFAULT 'OPEN',
    langue                VARCHAR(3) NOT NULL DEFAULT 'ANG',
    terminal_id           VARCHAR(120),
    business_id           VARCHAR(60),
    created_by            VARCHAR(150),
    faq_shown             TEXT,
    health_snapshot       JSONB NOT NULL DEFAULT '{}',
    signal_tags           TEXT[] NOT NULL DEFAULT '{}',
    sync_state            support_sync_state NOT NULL DEFAULT 'PENDING',
    idempotency_key       UUID,
    sync_error            VARCHAR(500),
    created_at            TIMESTAMPTZ NOT NULL DEFAULT now(),
    updated_at            TIMESTAMPTZ NOT NULL DEFAULT now(),
    server_updated_at     TIMESTAMPTZ,
    last_sync_at          TIMESTAMPTZ,
    contact_name          VARCHAR(150),
    contact_email         VARCHAR(150),
    resolved              BOOLEAN NOT NULL DEFAULT FALSE,
    canceled              BOOLEAN NOT NULL DEFAULT FALSE,
    awaiting_input        BOOLEAN NOT NULL DEFAULT FALSE,
    awaiting_input_type   VARCHAR(40),
    awaiting_prompt       TEXT,
    unread_count          INTEGER NOT NULL DEFAULT 0,
    queue_position        INTEGER NOT NULL DEFAULT -1,
    eta_minutes           INTEGER NOT NULL DEFAULT -1,
    assigned_agent        VARCHAR(150),
    can_rate              BOOLEAN NOT NULL DEFAULT FALSE,
    rated                 BOOLEAN NOT NULL DEFAULT FALSE,
    satisfaction_score    SMALLINT CHECK (satisfaction_score BETWEEN 1 AND 5),
    satisfaction_comment  TEXT
);

CREATE TABLE app_support_message (
    local_id         BIGSERIAL PRIMARY KEY,
    ticket_local_id  BIGINT NOT NULL REFERENCES app_support_ticket (local_id) ON DELETE CASCADE,
    client_ref       VARCHAR(64),
    remote_id        VARCHAR(128),
    author_type      support_author NOT NULL DEFAULT 'CLIENT',
    author_name      VARCHAR(150),
    body             TEXT NOT NULL DEFAULT '',
    sent_at          TIMESTAMPTZ NOT NULL DEFAULT now(),
    sync_state       support_sync_state NOT NULL DEFAULT 'PENDING',
    message_type     VARCHAR(32),
    attachment_name  VARCHAR(255),
    attachment_id    VARCHAR(64),
    sync_error       VARCHAR(500)
);

CREATE INDEX app_support_message_ticket ON app_support_message (ticket_local_id, sent_at);
