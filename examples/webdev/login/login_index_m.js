console.log('login mobile');
