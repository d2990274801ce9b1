-- Schema of the asset dbMain.db: the state the migrations in SQLite.open() leave at version 48.
-- SQLite seeds every database file from this asset and never migrates it.
-- Tables not named tbl* are filled by the server (Activity_FullSync, AppService) and start empty.
-- tbl* tables are local: tblMain holds the settings setSetting writes, tblUp* the rows sent up.

PRAGMA user_version = 48;

-- Local settings (one row). getSetting looks here first.
CREATE TABLE [tblMain] ([autoSync] NVARCHAR(20) DEFAULT 'false' NULL,[startAsistent] NVARCHAR(10) DEFAULT 'true' NULL,[login] NVARCHAR(100) DEFAULT '' NULL,[pass] NVARCHAR(100) DEFAULT '' NULL,[rid] NVARCHAR(100) DEFAULT '' NULL);
INSERT INTO tblMain (autoSync,startAsistent,login,pass,rid) VALUES ('false','true','','','');

-- Last sync per server table; SQLite.setLastSync inserts (tabla,'0','0').
CREATE TABLE [tblSync] ([tabla] NVARCHAR(100) NULL,[last] NVARCHAR(50) DEFAULT '0' NULL,[lastoffset] NVARCHAR(50) DEFAULT '0' NULL);

-- Numbers given per visit and type; SQLite.getCorrelativo inserts (visita,correlativo,tipo).
CREATE TABLE [tblCorrelativos] ([visita] NVARCHAR(50) NULL,[correlativo] NVARCHAR(50) NULL,[tipo] NVARCHAR(20) NULL);

-- Week days as clientes.dias writes them: 1 Sunday .. 7 Saturday.
CREATE TABLE [tblDias] ([dia] INTEGER NULL,[nombre] NVARCHAR(20) NULL);
INSERT INTO tblDias (dia,nombre) VALUES (1,'Domingo'),(2,'Lunes'),(3,'Martes'),(4,'Miércoles'),(5,'Jueves'),(6,'Viernes'),(7,'Sábado');

-- Server tables
CREATE TABLE [opciones] ([codigo] NVARCHAR(50) NULL,[requirepass] INTEGER DEFAULT '0' NULL,[changepass] INTEGER DEFAULT '0' NULL,[noexistencia] INTEGER DEFAULT '0' NULL,[iva1] float DEFAULT NULL,[iva2] float DEFAULT NULL,[iva3] float DEFAULT NULL);
CREATE TABLE [config] ([codigo] NVARCHAR(50) NULL,[corped] NVARCHAR(45) DEFAULT '' NULL,[corcob] NVARCHAR(45) DEFAULT '' NULL,[corfac] NVARCHAR(45) DEFAULT '' NULL,[printer] NVARCHAR(45) DEFAULT '' NULL,[forfactura] NVARCHAR(45) DEFAULT '' NULL,[editar_precios] INTEGER DEFAULT '0' NULL,[descpedido] FLOAT DEFAULT '0' NULL,[descobranza] FLOAT DEFAULT '0' NULL,[cliente_pedido] INTEGER DEFAULT '1' NULL,[maxped] FLOAT DEFAULT '0' NULL,[maxcob] FLOAT DEFAULT '0' NULL,[nivel_precio] VARCHAR(1) DEFAULT '' NULL,[mostrar_niveles] INTEGER(1) DEFAULT '0',[agrega_clientes] INTEGER(1) DEFAULT '0',[coralt] VARCHAR(45) DEFAULT '',[correm] VARCHAR(45) DEFAULT '');
CREATE TABLE [clientes] ([codigo] varchar(255)  NULL,[nombre] varchar(255)  NULL,[descripcion] varchar(255)  NULL,[rif] varchar(255)  NULL,[direccion] varchar(255)  NULL,[telefono] varchar(255)  NULL,[email] varchar(255)  NULL,[status] int(1)  NULL,[vendedor] NVARCHAR(200)  NULL,[credito] INTEGER  NULL,[porc_descuento] double  NULL,[precio] int(5)  NULL,[contribuyente] int(1)  NULL,[data] text  NULL,[coords] varchar(32)  NULL,[visita] INTEGER DEFAULT '0' NULL,[intervalo] INTEGER DEFAULT '0' NULL,[dias] NVARCHAR(200)  NULL,[finicio] NVARCHAR(20)  NULL);
CREATE TABLE [productos] ([codigo] varchar(255) NULL,[nombre] varchar(255) NULL,[descripcion] varchar(255) NULL,[marca] varchar(255) NULL,[unidad] varchar(50) NULL,[existencia] double NULL,[precio] double DEFAULT '0' NULL,[cod_iva] double DEFAULT '0' NULL,[data] text NULL,[precio2] double DEFAULT '0' NULL,[precio3] double DEFAULT '0' NULL,[precio4] double DEFAULT '0' NULL,[precio5] double DEFAULT '0' NULL,[precio6] double DEFAULT '0' NULL,[costo] double DEFAULT '0' NULL);
CREATE TABLE [categorias] ([codigo] varchar(100) NULL,[nombre] varchar(255) NULL,[parent] VARCHAR(100) DEFAULT '' NULL);
CREATE TABLE [productosCategorias] ([codigo] varchar(100) NULL,[producto] varchar(255) NULL,[categoria] varchar(100) NULL);
CREATE TABLE [precios] ([codigo] varchar(100) NULL,[producto] varchar(255) NULL,[nivel] int(5) NULL,[precio] double NULL);
CREATE TABLE preciosclientes (
    codigo    VARCHAR (30),
    cliente   VARCHAR (45),
    producto  VARCHAR (45),
    procat    INTEGER (1)  DEFAULT (1),
    descuento INTEGER (1),
    tipo      INTEGER (1),
    monto     DOUBLE
);
CREATE TABLE sugeridos (
  codigo varchar(45) NOT NULL,
  cliente varchar(45) DEFAULT NULL,
  producto varchar(45) DEFAULT NULL,
  cantidad int(11) DEFAULT NULL
);
CREATE TABLE [facturas] ([codigo] varchar(100) NULL,[cliente] varchar(255) NULL,[fecha] NVARCHAR(20) NULL,[dias] INTEGER DEFAULT '0' NULL,[debe] double DEFAULT '0' NULL);
CREATE TABLE [detallefactura] ([codigo] varchar(100) NULL,[factura] varchar(100) NULL,[producto] varchar(255) NULL,[descripcion] varchar(255) NULL,[cantidad] double NULL,[total] double NULL);
CREATE TABLE [visitas] ([codigo] INTEGER NULL,[cliente] NVARCHAR(255) NULL,[inicio] INTEGER NULL,[coords_inicio] NVARCHAR(32) NULL,[fin] INTEGER NULL,[coords_fin] NVARCHAR(32) NULL,[motivo] NVARCHAR(255) NULL,[pedido] TEXT NULL,[cobranza] TEXT NULL,[comentario] TEXT NULL,[actualiza_coords] INTEGER NULL,[efectividad] NVARCHAR(50) NULL,[corpedido] NVARCHAR(50) NULL,[corcobranza] NVARCHAR(50) NULL,[descpedido] FLOAT NULL,[desccobranza] FLOAT NULL);
CREATE TABLE [pagos] ([codigo] INTEGER  NULL,[visita] INTEGER  NULL,[tipo] NVARCHAR(20)  NULL,[monto] TEXT  NULL,[fecha] NVARCHAR(20)  NULL,[numero] NVARCHAR(50)  NULL,[bancoemision] NVARCHAR(100)  NULL,[bancodestino] NVARCHAR(100)  NULL);
CREATE TABLE [depositos] ([codigo] NVARCHAR(100)  NULL,[cobranzas] TEXT  NULL,[monto] NVARCHAR(100)  NULL,[fecha] NVARCHAR(100)  NULL,[numero] NVARCHAR(100)  NULL,[banco] NVARCHAR(100)  NULL);
CREATE TABLE [mensajes] ([codigo] NVARCHAR(255)  NULL,[usuario] NVARCHAR(100)  NULL,[mensaje] TEXT  NULL,[status] INTEGER DEFAULT '0' NULL);
CREATE TABLE [usuarios] ([codigo] NVARCHAR(100)  NULL,[nombre] NVARCHAR(100)  NULL);
CREATE TABLE [motivos] ([codigo] NVARCHAR(100) NULL,[nombre] NVARCHAR(255) NULL);
CREATE TABLE [bancos] ([codigo] NVARCHAR(100) NULL,[nombre] NVARCHAR(255) NULL);
CREATE TABLE formatos (
  codigo varchar(45) NOT NULL DEFAULT '',
  nombre varchar(45) DEFAULT NULL,
  data text DEFAULT NULL,
  tipo varchar(3) NOT NULL DEFAULT 'd'
);
CREATE TABLE defretenciones (
  codigo varchar(45) NOT NULL DEFAULT '',
  nombre varchar(45) DEFAULT NULL
);
CREATE TABLE [proveedores] ([codigo] varchar(255)  NULL,[nombre] varchar(255)  NULL,[descripcion] varchar(255)  NULL,[rif] varchar(255)  NULL,[direccion] varchar(255)  NULL,[telefono] varchar(255)  NULL,[email] varchar(255)  NULL,[status] int(1)  NULL,[data] text  NULL);

-- Rows sent up (AppService sends isSync 0 and marks them 1; -1 open visit, 2 paused, 3 kept)
CREATE TABLE [tblUpVisitas] ([codigo] INTEGER NOT NULL,[cliente] NVARCHAR(255) NULL,[inicio] INTEGER NULL,[coords_inicio] NVARCHAR(32) DEFAULT '' NULL,[fin] INTEGER DEFAULT '0' NULL,[coords_fin] NVARCHAR(32) DEFAULT '' NULL,[motivo] NVARCHAR(255) DEFAULT '' NULL,[pedido] TEXT DEFAULT '0' NULL,[cobranza] TEXT DEFAULT '0' NULL,[comentario] TEXT NULL,[actualiza_coords] INTEGER DEFAULT '0' NULL,[efectividad] NVARCHAR(50) DEFAULT '' NULL,[corpedido] NVARCHAR(50) NULL,[corcobranza] NVARCHAR(50) NULL,[descpedido] FLOAT DEFAULT '0' NULL,[desccobranza] FLOAT DEFAULT '0' NULL,[isSync] INTEGER DEFAULT '-1' NULL);
CREATE TABLE [tblUpPedidos] ([codigo] INTEGER NOT NULL,[visita] INTEGER NULL,[producto] VARCHAR(255) NULL,[precio] FLOAT NULL,[cantidad] FLOAT NULL,[total] FLOAT NULL,[isSync] INTEGER DEFAULT '-1' NULL,[iva] FLOAT DEFAULT NULL,[descuento] FLOAT DEFAULT '0',[data] TEXT DEFAULT NULL);
CREATE TABLE [tblUpCobranzaFacturas] ([codigo] INTEGER NOT NULL,[visita] NVARCHAR(50) NULL,[factura] NVARCHAR(100) NULL,[monto] TEXT NULL,[montoretencioniva] double DEFAULT '0' NULL,[documentoretencioniva] NVARCHAR(100) DEFAULT '' NULL,[fecharetencioniva] NVARCHAR(50) DEFAULT '' NULL,[montoretencionislr] double DEFAULT '0' NULL,[isSync] INTEGER DEFAULT '-1' NULL);
CREATE TABLE [tblUpPagos] ([codigo] INTEGER NOT NULL,[visita] NVARCHAR(50) NULL,[tipo] NVARCHAR(20) NULL,[monto] TEXT NULL,[fecha] NVARCHAR(20) NULL,[numero] NVARCHAR(50) NULL,[bancoemision] NVARCHAR(100) NULL,[bancodestino] NVARCHAR(100) NULL,[isSync] INTEGER DEFAULT '-1' NULL);
CREATE TABLE [tblUpNotasCredito] ([codigo] NVARCHAR(50)  NULL,[visita] NVARCHAR(50)  NULL,[tipo] NVARCHAR(50)  NULL,[numero] nvarCHAR(100)  NULL,[fecha] nvarchar(50)  NULL,[descripcion] TEXT  NULL,[monto] TEXT  NULL,[isSync] INTEGER DEFAULT '-1' NULL,[montoretencioniva] double DEFAULT '0' NULL,[documentoretencioniva] double DEFAULT '0' NULL,[fecharetencioniva] double DEFAULT '0' NULL,[montoretencionislr] double DEFAULT '0' NULL);
CREATE TABLE `tblUpRetenciones` (
  `codigo` varchar(45) NOT NULL,
  `visita` varchar(45) DEFAULT NULL,
  `numero` varchar(45) DEFAULT NULL,
  `descripcion` varchar(45) DEFAULT NULL,
  `fecha` varchar(45) DEFAULT NULL,
  `monto` double DEFAULT NULL,
  `isSync` int default -1
);
CREATE TABLE [tblUpFacturasCreadas] ([codigo] NVARCHAR(50) NULL,[factura] NVARCHAR(100) NULL,[isSync] INTEGER DEFAULT '-1' NULL);
CREATE TABLE [tblUpFotos] ([codigo] NVARCHAR(50)  NULL,[visita] NVARCHAR(100)  NULL,[foto] TEXT  NULL,[isSync] intEGER DEFAULT '-1' NULL);
CREATE TABLE [tblUpConfig] ([corped] NVARCHAR(45) NULL,[corcob] NVARCHAR(45) NULL,[corfac] NVARCHAR(45) NULL,[correm] NVARCHAR(45) NULL,[coralt] NVARCHAR(45) NULL,[isSync] INTEGER DEFAULT '0' NULL);
CREATE TABLE [tblUpGeocli] ([codigo] INTEGER NULL,[cliente] VARCHAR(100) NULL,[coords] VARCHAR(32) NULL,[isSync] INTEGER DEFAULT '0' NULL);
CREATE TABLE [tblUpMensajes] ([codigo] INTEGER  NOT NULL,[mensaje] TEXT  NULL,[status] INTEGER DEFAULT '2' NULL,[usuario] NVARCHAR(100)  NULL,[isSync] INTEGER DEFAULT '0' NULL);
CREATE TABLE [tblUpProvis] ([codigo] INTEGER  NULL,[cliente] nvarCHAR(100)  NULL,[visita] intEGER  NULL,[intervalo] intEGER  NULL,[dias] nvaRCHAR(100)  NULL,[finicio] nvaRCHAR(100)  NULL,[isSync] iNTEGER DEFAULT '0' NULL);
CREATE TABLE [tblUpOrdenes] ([codigo] INTEGER  NOT NULL,[fecha] INTEGER  NULL,[proveedor] VARCHAR(255)  NULL,[comentario] VARCHAR(255)  NULL,[isSync] INTEGER DEFAULT '-1' NULL);
CREATE TABLE [tblUpOrdenesDetalle] ([codigo] INTEGER  NOT NULL,[orden] INTEGER  NULL,[producto] VARCHAR(255)  NULL,[costo] FLOAT  NULL,[cantidad] FLOAT  NULL,[total] FLOAT  NULL,[isSync] INTEGER DEFAULT '-1' NULL);
CREATE TABLE [tblUpDepositosCli] ([codigo] NVARCHAR(100)  NULL,[cliente] NVARCHAR(100)  NULL,[monto] NVARCHAR(100)  NULL,[fecha] NVARCHAR(100)  NULL,[numero] NVARCHAR(100)  NULL,[banco] NVARCHAR(100)  NULL,[isSync] INTEGER DEFAULT '-1' NULL);
CREATE TABLE [tblUpDepositos] ([codigo] NVARCHAR(100)  NULL,[cobranzas] TEXT  NULL,[monto] NVARCHAR(100)  NULL,[fecha] NVARCHAR(100)  NULL,[numero] NVARCHAR(100)  NULL,[banco] NVARCHAR(100)  NULL,[isSync] INTEGER DEFAULT '-1' NULL);
CREATE TABLE [tblUpFotosDep] ([codigo] NVARCHAR(50)  NULL,[deposito] NVARCHAR(100)  NULL,[foto] TEXT  NULL,[isSync] INTEGER DEFAULT '-1' NULL);
CREATE TABLE [tblUpListaPrecios] ([codigo] NVARCHAR(32)  NULL,[cliente] NVARCHAR(200)  NULL,[correo] nvaRCHAR(255)  NULL,[comentario] text  NULL,[isSync] INTEGER DEFAULT '0' NULL);
CREATE TABLE [tblUpCatalogo] ([codigo] NVARCHAR(32)  NULL,[cliente] NVARCHAR(200)  NULL,[correo] nvaRCHAR(255)  NULL,[comentario] text  NULL,[isSync] INTEGER DEFAULT '0' NULL);
CREATE TABLE [tblUpMailCli] ([codigo] INTEGER  NULL,[cliente] VARCHAR(100)  NULL,[correo] VARCHAR(32)  NULL,[isSync] INTEGER DEFAULT '0' NULL);
CREATE TABLE [tblUpSMSCli] ([codigo] INTEGER  NULL,[cliente] VARCHAR(100)  NULL,[numero] VARCHAR(32)  NULL,[isSync] INTEGER DEFAULT '0' NULL);
CREATE TABLE tblUpClientes (
    codigo         VARCHAR (30),
    nombre         VARCHAR (100),
    descripcion    VARCHAR (100),
    rif            VARCHAR (30),
    direccion      VARCHAR (100),
    telefono       VARCHAR (30),
    email          VARCHAR (100),
    vendedor       VARCHAR (10),
    credito        INTEGER (3)   DEFAULT (0),
    precio         INTEGER (1)   DEFAULT (1),
    data           VARCHAR (10)  DEFAULT ('[]'),
    porc_descuento FLOAT         DEFAULT (0),
    isSync         INTEGER       DEFAULT (0) 
);
CREATE TABLE tblUpSugeridos (
  codigo varchar(45) NOT NULL,
  cliente varchar(45) DEFAULT NULL,
  producto varchar(45) DEFAULT NULL,
  cantidad int(11) DEFAULT NULL,
  isSync int(11) DEFAULT '-1'
);
