// Stands in for the point-of-sale database on the SQL Server: the POS tables the app reads (as its
// queries use them, before the app's own first-connect set-up adds its tables and columns) and a
// small set of demo rows: three centres, three open orders, a suspended line, users and zones.
package sqlserver;

final class SqlServerSeed {
    private SqlServerSeed() {
    }

    static final String[] POS = {
        "CREATE TABLE pedidos (numero int NOT NULL, data datetime, inicio datetime, fim datetime, mesa int, lugar int, emp int, urgente int, faturado int)",
        "CREATE TABLE pedidosext (id int IDENTITY(1,1) NOT NULL, numero int, mesa int, lugar int, data datetime, codigo int, descricao varchar(100),"
            + " qtd money, comentario varchar(255), status int, obs int, id2 int, impressora int, parentId int, parentDesc varchar(100), parentImpressora int)",
        "CREATE TABLE consumo (id int NOT NULL PRIMARY KEY, id2 int, idobs int, obs varchar(255), mesa int, lugar int, impstatus int, impressora int,"
            + " codigo int, descricao varchar(100), qtd float NULL, preco money, valor money, ordempedido int)",
        "CREATE TABLE produtos (codigo int NOT NULL PRIMARY KEY, descricao varchar(100), tempoprep datetime, familia int, subfam int, balanca bit,"
            + " foto image NULL, image_url varchar(255) NULL)",
        "CREATE TABLE familias (codigo int, posicaoprint int)",
        "CREATE TABLE subfamilias (codigo int, subfamposicaoprint int)",
        "CREATE TABLE ordempedidos (ordem int, descricao varchar(50))",
        "CREATE TABLE mesas (mesa int, nomemesa varchar(50))",
        "CREATE TABLE mapamesas (numeroobjecto int, nomeobjecto varchar(50))",
        "CREATE TABLE cartoes_associados (cartao int, mesa int)",
        "CREATE TABLE empregados (codigo int, nome varchar(50))",
        "CREATE TABLE utilizadores (login varchar(50), password varchar(50))",
        "CREATE TABLE centrosprod (id int, codigo int, descricao varchar(50))",
        "CREATE TABLE zonas (codigo int, descricao varchar(50))",
        "CREATE TABLE esgotados (codigo int)",
        "CREATE TABLE configpostos (posto int, seccao varchar(50), chave varchar(100), valor text)",
        "CREATE TABLE versao (serial varchar(255), loja int)",
        "CREATE TABLE zsroi_orders (app_order_id varchar(50), app_id int, app_store_id varchar(50), status int, orderIsAlreadyPaid int NULL,"
            + " pick_up_code varchar(50), client_phone varchar(50) NULL, created_at datetime, time_completed datetime NULL,"
            + " channel_name varchar(50) NULL, invoice_status int NOT NULL DEFAULT 0)",
        "CREATE TABLE kiosk_sms_outbox (id int IDENTITY(1,1) NOT NULL PRIMARY KEY, app_order_id varchar(50), pickup_code varchar(50), numero int,"
            + " evento varchar(20), origem varchar(20), codigo varchar(40) NULL, created_at datetime, status int)",
        "CREATE TABLE fichapreparacao (id int IDENTITY(1,1) NOT NULL, codigo int, produto varchar(100), accao varchar(255), temperatura varchar(50),"
            + " tempo varchar(50), observacoes text)",
        "CREATE TABLE caixadia (dataopen datetime, aberto bit)",

        "INSERT INTO centrosprod VALUES (1, 1, 'Cozinha'), (2, 2, 'Bar'), (3, 3, 'Pizzaria')",
        "INSERT INTO zonas VALUES (1, 'Sala'), (2, 'Esplanada')",
        "INSERT INTO empregados VALUES (1, 'Ana'), (2, 'Bruno')",
        // passwords as the app keeps them: md5 of '' and of '1234'
        "INSERT INTO utilizadores VALUES ('ADMIN', 'd41d8cd98f00b204e9800998ecf8427e'), ('Gerente', '81dc9bdb52d04dc20036dbd8313ed055')",
        "INSERT INTO configpostos VALUES (0, 'GLOBAL', 'PRINT ORDER NUMBER DIGITS', '4'), (1, 'LEVOO', 'ACTIVAR LEVOO', '0')",
        "INSERT INTO caixadia VALUES (DATEADD(hour, -2, GETDATE()), 1)",
        "INSERT INTO familias VALUES (1, 1), (2, 2), (3, 3)",
        "INSERT INTO subfamilias VALUES (1, 1), (2, 2), (3, 3)",
        "INSERT INTO ordempedidos VALUES (1, 'Entradas'), (2, 'Pratos')",
        "INSERT INTO mesas VALUES (12, '12'), (14, 'Varanda')",
        "INSERT INTO produtos (codigo, descricao, tempoprep, familia, subfam, balanca, image_url) VALUES"
            + " (101, 'Bitoque', '1900-01-01 00:12:00', 1, 1, 0, ''), (102, 'Francesinha', '1900-01-01 00:15:00', 1, 1, 0, ''),"
            + " (201, 'Imperial', '1900-01-01 00:01:00', 2, 2, 0, ''), (301, 'Pizza Margherita', '1900-01-01 00:10:00', 3, 3, 0, '')",
        "INSERT INTO fichapreparacao (codigo, produto, accao, temperatura, tempo, observacoes) VALUES"
            + " (102, 'Molho', 'Aquecer', '90', '5 min', 'Servir à parte')",
        "INSERT INTO pedidos VALUES (1001, DATEADD(minute, -12, GETDATE()), DATEADD(minute, -12, GETDATE()), DATEADD(minute, 3, GETDATE()), 12, 1, 1, 0, 0),"
            + " (1002, DATEADD(minute, -6, GETDATE()), DATEADD(minute, -6, GETDATE()), DATEADD(minute, 9, GETDATE()), 14, 1, 2, 0, 0),"
            + " (1003, DATEADD(minute, -2, GETDATE()), DATEADD(minute, -2, GETDATE()), DATEADD(minute, 8, GETDATE()), 5, 1, 1, 0, 0)",
        "INSERT INTO consumo VALUES (501, 0, 0, NULL, 12, 1, 1, 1, 101, 'Bitoque', 2, 8.5, 17, 2),"
            + " (502, 0, 0, NULL, 12, 1, 1, 2, 201, 'Imperial', 2, 2, 4, 1),"
            + " (503, 0, 0, NULL, 14, 1, 1, 1, 102, 'Francesinha', 1, 11, 11, 2),"
            + " (504, 0, 0, NULL, 5, 1, 1, 3, 301, 'Pizza Margherita', 1, 9, 9, 2),"
            + " (510, 0, 0, NULL, 12, 1, 2, 1, 102, 'Francesinha', 1, 11, 11, 2),"
            + " (511, 510, 1, 'Sem ovo', 12, 1, 0, 1, 0, '', NULL, 0, 0, 0)",
        "INSERT INTO pedidosext (numero, mesa, lugar, data, codigo, descricao, qtd, comentario, status, obs, id2, impressora, parentId, parentDesc, parentImpressora) VALUES"
            + " (1001, 12, 1, DATEADD(minute, -12, GETDATE()), 101, 'Bitoque', 2, '', 0, 0, 501, 1, 0, '', 0),"
            + " (1001, 12, 1, DATEADD(minute, -12, GETDATE()), 201, 'Imperial', 2, '', 0, 0, 502, 2, 0, '', 0),"
            + " (1002, 14, 1, DATEADD(minute, -6, GETDATE()), 102, 'Francesinha', 1, 'Bem passada', 0, 0, 503, 1, 0, '', 0),"
            + " (1003, 5, 1, DATEADD(minute, -2, GETDATE()), 301, 'Pizza Margherita', 1, '', 0, 0, 504, 3, 0, '', 0)",
    };
}
