-- Seed data of the server stand-in (server.py runs it once on a new data file, after dbMain.sql).
-- Dates are relative to that moment: fechas as YYYY-MM-DD, visit and message times in Unix seconds.
-- Seller: login "vendedor", password "1234". No formatos row (a test that needs one adds it).

INSERT INTO srv_sellers (login,pass,nombre,vendedor,moneda,pais,limit_pro_ped,logo)
VALUES ('vendedor','1234','Carlos Pérez','V01','Bs.','VE','20','1565C0'),
-- a second seller on the same device (Mi cuenta, add user)
('supervisor','5678','Ana Gómez','V02','Bs.','VE','20','2E7D32');

INSERT INTO config (codigo,corped,corcob,corfac,printer,forfactura,editar_precios,descpedido,descobranza,cliente_pedido,
  maxped,maxcob,nivel_precio,mostrar_niveles,agrega_clientes,coralt,correm)
VALUES ('1','00000120','00000050','00000030','','',1,0,0,1,5000,3000,'',1,1,'','');
INSERT INTO opciones (codigo,requirepass,changepass,noexistencia,iva1,iva2,iva3) VALUES ('1',0,0,0,16,8,0);

INSERT INTO clientes (codigo,nombre,descripcion,rif,direccion,telefono,email,status,vendedor,credito,porc_descuento,precio,
  contribuyente,data,coords,visita,intervalo,dias,finicio) VALUES
('J301234561','Abasto La Esquina','Abasto de barrio','J-30123456-1','Av. Baralt, esquina Pele el Ojo, Caracas','0212-5551234',
  'abasto.esquina@correo.example',1,'V01',30,0,1,1,
  '[{"k":"Telefono SMS","v":"04141234567"},{"k":"Contacto","v":"José Rodríguez"},{"k":"Horario","v":"7:00 a 19:00"}]',
  '10.5061,-66.9146',1,1,'1234567',date('now','-60 days')||' 00:00:00'),
('J298765432','Bodega El Samán','Bodega','J-29876543-2','Calle Real de Sabana Grande, Caracas','0212-5559876',
  'bodega.saman@correo.example',1,'V01',15,5,2,1,'[{"k":"Contacto","v":"Luisa Márquez"}]','',1,7,'26',
  date('now','-90 days')||' 00:00:00'),
('V123456780','Farmacia Santa Rosa','Farmacia','V-12345678-0','Av. Bolívar 45, Los Teques','0212-3214567',
  'santarosa@correo.example',1,'V01',30,0,3,1,'[{"k":"Telefono SMS","v":"04241112233"},{"k":"Regente","v":""}]',
  '10.3447,-67.0411',1,14,'4',date('now','-45 days')||' 00:00:00'),
('J405556667','Supermercado Los Andes','Supermercado','J-40555666-7','Av. Las Américas, Mérida','0274-2445566',
  'compras@losandes.example',1,'V01',0,2.5,1,1,'[]','8.5897,-71.1561',0,0,'',date('now','-30 days')||' 00:00:00'),
('J310000012','Inversiones Marisol','Minimercado','J-31000001-2','Calle 5, La Victoria','0244-3221100','',1,'V01',
  15,0,4,0,'[]','',0,0,'',date('now','-30 days')||' 00:00:00'),
('V098765430','Panadería Doña Carmen','Panadería','V-09876543-0','Calle Miranda 12, Maracay','0243-2334455',
  'carmen.panaderia@correo.example',1,'V01',30,0,2,0,'[{"k":"Telefono SMS","v":"04169998877"}]','10.2469,-67.5958',
  1,30,'3',date('now','-150 days')||' 00:00:00'),
('J333444555','Licorería El Puerto','Licorería','J-33344455-5','Av. La Playa, Puerto Cabello','0242-3610000','',0,'V01',
  0,0,1,1,'[]','',0,0,'',date('now','-200 days')||' 00:00:00'),
('J222111000','Distribuidora Oriente','Mayorista','J-22211100-0','Zona Industrial Los Montones, Barcelona','0281-2770011',
  'oriente@correo.example',0,'V01',15,0,5,1,'[{"k":"Contacto","v":"Pedro Salazar"}]','10.1363,-64.6862',0,0,'',
  date('now','-200 days')||' 00:00:00'),
('E811122233','Quincallería Chen','Quincallería','E-81112223-3','Calle Comercio 8, Valencia','0241-8581122','',1,'V01',
  0,0,2,1,'[]','',1,7,'7',date('now','-20 days')||' 00:00:00'),
('J317778889','Charcutería La Nona','Charcutería','J-31777888-9','Av. Principal de El Cafetal, Caracas','0212-9873344',
  'lanona@correo.example',1,'V01',30,0,1,1,'[]','10.4712,-66.8288',0,0,'',date('now','-10 days')||' 00:00:00');

INSERT INTO categorias (codigo,nombre,parent) VALUES
('CAT1','Víveres',''),('CAT2','Bebidas',''),('CAT3','Limpieza',''),('CAT4','Cuidado personal','');

INSERT INTO productos (codigo,nombre,descripcion,marca,unidad,existencia,precio,cod_iva,data,precio2,precio3,precio4,precio5,
  precio6,costo) VALUES
('7591004500014','Harina de maíz precocida 1 kg','Harina blanca de maíz','Doña Arepa','UND',240,1.2,0,
  '[{"k":"Emp/Bulto","v":"20"},{"k":"PrecioDolar","v":"[1.2,1.15,1.1]"}]',1.15,1.1,1.05,0,0,0.9),
('7591004500021','Arroz blanco tipo I 1 kg','Arroz de grano largo','La Vega','UND',180,1.5,0,
  '[{"k":"Emp/Bulto","v":"24"},{"k":"COD:SAP","v":"100021"}]',1.45,1.4,0,0,0,1.1),
('7591004500038','Aceite vegetal 1 L','Aceite de soya','Girasol Dorado','UND',0,3.2,16,'[{"k":"Origen","v":"Nacional"}]',
  3.1,3,2.9,2.8,2.7,2.4),
('7591004500045','Café molido 500 g','Café tostado y molido','Montaña Alta','UND',60,4.8,8,
  '[{"k":"Tueste","v":"Oscuro"},{"k":"PrecioDolar","v":"[4.8,4.6]"}]',4.6,4.4,0,0,0,3.5),
('7591004500052','Azúcar refinada 1 kg','Azúcar blanca','Central Llanero','UND',0,1.4,0,'[]',1.35,0,0,0,0,1),
('7591004500069','Refresco de cola 2 L','Bebida gaseosa','Chispa','UND',96,2.1,16,'[{"k":"Emp/Bulto","v":"6"}]',2,1.95,
  1.9,0,0,1.5),
('7591004500076','Agua mineral 1,5 L','Agua de manantial','Fuente Clara','UND',144,0.9,16,'[]',0.85,0.8,0,0,0,0.5),
('7591004500083','Jugo de naranja 1 L','Néctar de naranja','Valle Verde','UND',36,2.6,16,'[]',2.5,0,0,0,0,1.9),
('7591004500090','Detergente en polvo 1 kg','Detergente multiuso','Brillo','UND',50,3.9,16,
  '[{"k":"Aroma","v":"Limón"}]',3.8,3.6,3.5,3.4,3.3,2.8),
('7591004500106','Cloro 1 L','Blanqueador','Brillo','UND',0,1.1,16,'[]',1.05,0,0,0,0,0.7),
('7591004500113','Jabón de tocador 3 unidades','Jabón de avena','Suave','PAQ',75,2.3,16,'[]',2.2,2.1,0,0,0,1.6),
('7591004500120','Champú 400 ml','Champú para todo tipo de cabello','Suave','UND',20,4.5,16,'[]',4.3,4.1,0,0,0,3.2),
('7591004500137','Pasta dental 100 g','Crema dental con flúor','Sonrisa','UND',3,1.95,16,'[]',1.9,0,0,0,0,1.3),
('7591004500144','Leche en polvo completa 400 g','Leche entera en polvo','Vaquita','UND',-2,6.2,8,'[]',6,5.8,0,0,0,4.9);

INSERT INTO productosCategorias (codigo,producto,categoria) VALUES
('PC01','7591004500014','CAT1'),('PC02','7591004500021','CAT1'),('PC03','7591004500038','CAT1'),('PC04','7591004500045','CAT1'),
('PC05','7591004500052','CAT1'),('PC06','7591004500144','CAT1'),('PC07','7591004500069','CAT2'),('PC08','7591004500076','CAT2'),
('PC09','7591004500083','CAT2'),('PC10','7591004500090','CAT3'),('PC11','7591004500106','CAT3'),('PC12','7591004500113','CAT4'),
('PC13','7591004500120','CAT4'),('PC14','7591004500137','CAT4');

-- Product pictures pic.php serves (a solid colour each); products not listed have none.
INSERT INTO srv_fotos (producto,color) VALUES ('7591004500014','E53935'),('7591004500021','FDD835'),
('7591004500045','6D4C41'),('7591004500069','B71C1C'),('7591004500076','29B6F6'),('7591004500090','43A047'),
('7591004500120','8E24AA');

INSERT INTO precios (codigo,producto,nivel,precio) VALUES ('PR1','7591004500069',2,1.98),('PR2','7591004500090',3,3.55);
-- Bodega El Samán: 10% off the coffee; Abasto La Esquina: 0.20 off everything in Limpieza.
INSERT INTO preciosclientes (codigo,cliente,producto,procat,descuento,tipo,monto) VALUES
('PCL1','J298765432','7591004500045',1,1,1,10),('PCL2','J301234561','CAT3',0,1,0,0.2);
INSERT INTO sugeridos (codigo,cliente,producto,cantidad) VALUES
('J3012345617591004500014','J301234561','7591004500014',10),('J3012345617591004500069','J301234561','7591004500069',6);

INSERT INTO facturas (codigo,cliente,fecha,dias,debe) VALUES
('F-00101','J301234561',date('now','-45 days'),30,120.5),('F-00115','J301234561',date('now','-10 days'),30,86.4),
('F-00098','J298765432',date('now','-100 days'),30,240),('F-00120','J298765432',date('now','-5 days'),15,35.75),
('F-00087','V123456780',date('now','-60 days'),30,0),('F-00110','J405556667',date('now','-35 days'),0,412.3),
('F-00060','V098765430',date('now','-130 days'),30,58.9),('F-00075','J222111000',date('now','-95 days'),15,150);
INSERT INTO detallefactura (codigo,factura,producto,descripcion,cantidad,total) VALUES
('DF01','F-00101','7591004500014','Harina de maíz precocida 1 kg',50,60),
('DF02','F-00101','7591004500069','Refresco de cola 2 L',30,63),
('DF03','F-00115','7591004500045','Café molido 500 g',18,86.4),
('DF04','F-00098','7591004500021','Arroz blanco tipo I 1 kg',100,145),
('DF05','F-00098','7591004500090','Detergente en polvo 1 kg',25,95),
('DF06','F-00120','7591004500076','Agua mineral 1,5 L',25,21.25),
('DF07','F-00120','7591004500106','Cloro 1 L',13,14.5),
('DF08','F-00087','7591004500120','Champú 400 ml',10,45),
('DF09','F-00110','7591004500144','Leche en polvo completa 400 g',40,248),
('DF10','F-00110','7591004500038','Aceite vegetal 1 L',50,164.3),
('DF11','F-00060','7591004500014','Harina de maíz precocida 1 kg',49,58.9),
('DF12','F-00075','7591004500083','Jugo de naranja 1 L',60,150);

-- Earlier visits: codigo = inicio (Unix seconds); two fall in the current month, four in the last 60 days.
INSERT INTO visitas (codigo,cliente,inicio,coords_inicio,fin,coords_fin,motivo,pedido,cobranza,comentario,actualiza_coords,
  efectividad,corpedido,corcobranza,descpedido,desccobranza)
SELECT t,c,t,g,t+1800,g,m,p,k,'{}',0,e,cp,ck,0,0 FROM (
  SELECT CAST(strftime('%s','now','-2 hours') AS INTEGER) t,'J301234561' c,'10.5061,-66.9146' g,'' m,'85.2' p,'120.5' k,
    '100' e,'00000118' cp,'00000041' ck
  UNION ALL SELECT strftime('%s','now','-3 hours'),'J298765432','','Cliente cerrado','0','0','0','',''
  UNION ALL SELECT strftime('%s','now','-12 days'),'V123456780','10.3447,-67.0411','','54.6','0','50','00000110',''
  UNION ALL SELECT strftime('%s','now','-20 days'),'J405556667','8.5897,-71.1561','','0','200','50','','00000040'
  UNION ALL SELECT strftime('%s','now','-30 days'),'J298765432','','','96','60','100','00000105','00000039'
  UNION ALL SELECT strftime('%s','now','-90 days'),'V098765430','10.2469,-67.5958','','33','0','50','00000090',''
  UNION ALL SELECT strftime('%s','now','-120 days'),'V098765430','10.2469,-67.5958','','0','40','50','','00000030');

INSERT INTO pagos (codigo,visita,tipo,monto,fecha,numero,bancoemision,bancodestino)
SELECT codigo+1,codigo,'Efectivo','70.5',date(inicio,'unixepoch'),'','','' FROM visitas WHERE corcobranza='00000041'
UNION ALL SELECT codigo+2,codigo,'Transferencia','50',date(inicio,'unixepoch'),'00123456','Banesco','Banco de Venezuela'
  FROM visitas WHERE corcobranza='00000041'
UNION ALL SELECT codigo+1,codigo,'Cheque','200',date(inicio,'unixepoch'),'45879632','Mercantil','Banesco'
  FROM visitas WHERE corcobranza='00000040'
UNION ALL SELECT codigo+1,codigo,'Deposito','60',date(inicio,'unixepoch'),'99001122','Provincial','Banesco'
  FROM visitas WHERE corcobranza='00000039'
UNION ALL SELECT codigo+1,codigo,'Efectivo','40',date(inicio,'unixepoch'),'','','' FROM visitas WHERE corcobranza='00000030';
-- Collections 00000030 and 00000039 are already deposited; 00000040 and 00000041 are not.
INSERT INTO depositos (codigo,cobranzas,monto,fecha,numero,banco)
VALUES ('D-0001','00000030,00000039,','100',date('now','-25 days'),'778899001','Banesco');

INSERT INTO usuarios (codigo,nombre) VALUES ('admin','Administrador'),('sup01','María González (Supervisora)');
-- status below 2 is unread, 3 read
INSERT INTO mensajes (codigo,usuario,mensaje,status) VALUES
(strftime('%s','now','-6 days'),'sup01','Buen trabajo con la meta del mes pasado.',3),
(strftime('%s','now','-3 days'),'admin','Recuerde enviar los pedidos antes de las 5 pm.',3),
(strftime('%s','now','-1 days'),'admin','Nueva lista de precios vigente desde el lunes.',0),
(strftime('%s','now','-2 hours'),'sup01','Por favor visite hoy a Abasto La Esquina.',0);

INSERT INTO motivos (codigo,nombre) VALUES ('M1','Cliente cerrado'),('M2','Encargado ausente'),
('M3','Tiene inventario suficiente'),('M4','Sin disponibilidad de pago');
INSERT INTO bancos (codigo,nombre) VALUES ('B01','Banco de Venezuela'),('B02','Banesco'),('B03','Mercantil'),
('B04','Provincial'),('B05','Bancaribe');
INSERT INTO defretenciones (codigo,nombre) VALUES ('R1','Retención de IVA'),('R2','Retención de ISLR'),
('R3','Retención municipal');
INSERT INTO proveedores (codigo,nombre,descripcion,rif,direccion,telefono,email,status,data) VALUES
('J400112233','Alimentos del Centro','Distribuidor de víveres','J-40011223-3','Zona Industrial, Valencia','0241-8700000',
  'ventas@alcentro.example',1,'[]');
